package common;

/**
 * An item that AbstractParcel writes and reads through its "<Name>Parcelizer" companion class.
 */
public interface ParcelItem
{
}
