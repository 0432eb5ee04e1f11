/*
 * Serializes typed values into a field-tagged parcel and reads them back, leaving the byte-level
 * encoding to subclasses. Each public writeX(value, fieldId) writes the field id and then the
 * value. Each readX(default, fieldId) asks readFieldId for that id and returns the default when it
 * is absent. Nested ParcelItem objects are written as the name of a companion Parcelizer class
 * followed by a sub-parcel. They are read back by loading that class and calling its static read
 * method reflectively, with the classes and methods found cached in the three LookupMaps keyed by
 * class name.
 */
package common;

import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AbstractParcel
{
    /**
     * Cache from Parcelizer class name to its static read(AbstractParcel) method, filled lazily by
     * getReadMethod.
     */
    protected final LookupMap<String, Method> readMethods;
    /**
     * Cache from item class name to its Parcelizer class, used by both
     * writeVersionedParcelableCreator and getWriteMethod.
     */
    protected final LookupMap<String, Class> parcelizers;
    /**
     * Cache from item class name to the Parcelizer's static write(item, AbstractParcel) method.
     */
    protected final LookupMap<String, Method> writeMethods;
    
    /**
     * The maps are taken as given rather than created here, so whoever builds the parcel decides
     * whether instances share caches.
     */
    public AbstractParcel(final LookupMap<String, Method> readMethods, final LookupMap<String, Method> writeMethods, final LookupMap<String, Class> parcelizers) {
        this.readMethods = readMethods;
        this.writeMethods = writeMethods;
        this.parcelizers = parcelizers;
    }
    
    /**
     * Ends a sub-parcel; writeVersionedParcelable calls it on the sub-parcel right after the
     * Parcelizer has written into it.
     */
    protected abstract void closeField();
    
    protected abstract AbstractParcel createSubParcel();
    
    protected abstract boolean readBoolean();
    
    /**
     * Every defaulted reader follows this pattern: when readFieldId reports the id absent, the
     * value reader is never called and the caller's default comes back unchanged.
     */
    public boolean readBoolean(final boolean defaultValue, final int fieldId) {
        if (!this.readFieldId(fieldId)) {
            return defaultValue;
        }
        return this.readBoolean();
    }
    
    protected abstract byte[] readByteArray();
    
    public byte[] readByteArray(final byte[] defaultValue, final int fieldId) {
        if (!this.readFieldId(fieldId)) {
            return defaultValue;
        }
        return this.readByteArray();
    }
    
    protected abstract CharSequence readCharSequence();
    
    public CharSequence readCharSequence(final CharSequence defaultValue, final int fieldId) {
        if (!this.readFieldId(fieldId)) {
            return defaultValue;
        }
        return this.readCharSequence();
    }
    
    /**
     * Looks up the static read method for className and calls it with parcel as its only argument.
     * A RuntimeException thrown inside read is rethrown as is, and every other reflective failure
     * is wrapped in a RuntimeException carrying the cause.
     */
    protected <T extends ParcelItem> T invokeParcelReader(final String className, final AbstractParcel parcel) {
        try {
            // The null receiver means read must be static; the unchecked cast relies on the method
            // returning a T.
            return (T)this.getReadMethod(className).invoke(null, parcel);
        }
        catch (IllegalAccessException ex) {
            throw new RuntimeException("VersionedParcel encountered IllegalAccessException", ex);
        }
        catch (InvocationTargetException ex2) {
            if (ex2.getCause() instanceof RuntimeException) {
                throw (RuntimeException)ex2.getCause();
            }
            throw new RuntimeException("VersionedParcel encountered InvocationTargetException", ex2);
        }
        catch (NoSuchMethodException ex3) {
            throw new RuntimeException("VersionedParcel encountered NoSuchMethodException", ex3);
        }
        catch (ClassNotFoundException ex4) {
            throw new RuntimeException("VersionedParcel encountered ClassNotFoundException", ex4);
        }
    }
    
    protected abstract int readInt();
    
    public int readInt(final int defaultValue, final int fieldId) {
        if (!this.readFieldId(fieldId)) {
            return defaultValue;
        }
        return this.readInt();
    }
    
    /**
     * Subclasses move to fieldId and report whether it is present; a false result makes every
     * defaulted reader return its default.
     */
    protected abstract boolean readFieldId(final int fieldId);
    
    protected abstract <T extends Parcelable> T readParcelable();
    
    public <T extends Parcelable> T readParcelable(final T defaultValue, final int fieldId) {
        if (!this.readFieldId(fieldId)) {
            return defaultValue;
        }
        return this.readParcelable();
    }
    
    protected abstract String readString();
    
    public String readString(final String defaultValue, final int fieldId) {
        if (!this.readFieldId(fieldId)) {
            return defaultValue;
        }
        return this.readString();
    }
    
    /**
     * Reads the class name that writeVersionedParcelable wrote. A null name is how a null item was
     * written, so null is returned without creating a sub-parcel.
     */
    public <T extends ParcelItem> T readVersionedParcelable() {
        final String className = this.readString();
        if (className == null) {
            return null;
        }
        // The name is that of the Parcelizer class, not the item class, so getReadMethod can load
        // it directly.
        return this.invokeParcelReader(className, this.createSubParcel());
    }
    
    public <T extends ParcelItem> T readVersionedParcelable(final T defaultValue, final int fieldId) {
        if (!this.readFieldId(fieldId)) {
            return defaultValue;
        }
        return this.readVersionedParcelable();
    }
    
    /**
     * Mirrors invokeParcelReader: calls the static write(item, parcel) found for the item's
     * runtime class, with the same unwrapping and wrapping of exceptions.
     */
    protected <T extends ParcelItem> void invokeParcelWriter(final T item, final AbstractParcel parcel) {
        try {
            this.getWriteMethod(item.getClass()).invoke(null, item, parcel);
        }
        catch (IllegalAccessException ex) {
            throw new RuntimeException("VersionedParcel encountered IllegalAccessException", ex);
        }
        catch (InvocationTargetException ex2) {
            if (ex2.getCause() instanceof RuntimeException) {
                throw (RuntimeException)ex2.getCause();
            }
            throw new RuntimeException("VersionedParcel encountered InvocationTargetException", ex2);
        }
        catch (NoSuchMethodException ex3) {
            throw new RuntimeException("VersionedParcel encountered NoSuchMethodException", ex3);
        }
        catch (ClassNotFoundException ex4) {
            throw new RuntimeException("VersionedParcel encountered ClassNotFoundException", ex4);
        }
    }
    
    protected abstract void writeBoolean(final boolean value);
    
    /**
     * Writers emit the field id before the value, matching readers that check the id before
     * reading.
     */
    public void writeBoolean(final boolean value, final int fieldId) {
        this.writeFieldId(fieldId);
        this.writeBoolean(value);
    }
    
    protected abstract void writeByteArray(final byte[] value);
    
    public void writeByteArray(final byte[] value, final int fieldId) {
        this.writeFieldId(fieldId);
        this.writeByteArray(value);
    }
    
    protected abstract void writeCharSequence(final CharSequence value);
    
    public void writeCharSequence(final CharSequence value, final int fieldId) {
        this.writeFieldId(fieldId);
        this.writeCharSequence(value);
    }
    
    protected abstract void writeFieldId(final int fieldId);
    
    protected abstract void writeInt(final int value);
    
    public void writeInt(final int value, final int fieldId) {
        this.writeFieldId(fieldId);
        this.writeInt(value);
    }
    
    protected abstract void writeParcelable(final Parcelable value);
    
    public void writeParcelable(final Parcelable value, final int fieldId) {
        this.writeFieldId(fieldId);
        this.writeParcelable(value);
    }
    
    protected abstract void writeString(final String value);
    
    public void writeString(final String value, final int fieldId) {
        this.writeFieldId(fieldId);
        this.writeString(value);
    }
    
    /**
     * Writes the Parcelizer class name, then lets the Parcelizer fill a fresh sub-parcel and
     * closes it. This order matches readVersionedParcelable, which reads the name before it builds
     * its sub-parcel.
     */
    public void writeVersionedParcelable(final ParcelItem item) {
        if (item == null) {
            // This null string is the marker that readVersionedParcelable turns back into a null
            // item.
            this.writeString(null);
            return;
        }
        this.writeVersionedParcelableCreator(item);
        final AbstractParcel subParcel = this.createSubParcel();
        this.invokeParcelWriter(item, subParcel);
        subParcel.closeField();
    }
    
    public void writeVersionedParcelable(final ParcelItem item, final int fieldId) {
        this.writeFieldId(fieldId);
        this.writeVersionedParcelable(item);
    }
    
    /**
     * A missing Parcelizer becomes a RuntimeException naming the item's simple class name, raised
     * before the name string is written.
     */
    private void writeVersionedParcelableCreator(final ParcelItem item) {
        Class parcelizerClass;
        try {
            parcelizerClass = this.getParcelizerClass(item.getClass());
        }
        catch (ClassNotFoundException ex) {
            throw new RuntimeException(item.getClass().getSimpleName() + " does not have a Parcelizer", ex);
        }
        this.writeString(parcelizerClass.getName());
    }
    
    /**
     * Loads and initializes the named class with AbstractParcel's own class loader and caches its
     * declared read(AbstractParcel) method under that name, so repeat calls hit the cache.
     */
    private Method getReadMethod(final String className) throws ClassNotFoundException, NoSuchMethodException {
        Method method;
        if ((method = this.readMethods.get(className)) == null) {
            method = Class.forName(className, true, AbstractParcel.class.getClassLoader()).getDeclaredMethod("read", AbstractParcel.class);
            this.readMethods.put(className, method);
        }
        return method;
    }
    
    // Resolves the generated "<Name>Parcelizer" class that sits next to the given class.
    private Class getParcelizerClass(final Class<? extends ParcelItem> clazz) throws ClassNotFoundException {
        Class parcelizerClass;
        // Example: item class a.b.Foo resolves to a.b.FooParcelizer. A nested class contributes
        // only its simple name, so a.b.Outer.Inner resolves to a.b.InnerParcelizer.
        if ((parcelizerClass = this.parcelizers.get(clazz.getName())) == null) {
            // The class is loaded through the item's own class loader and is not initialized by
            // this lookup.
            parcelizerClass = Class.forName(String.format("%s.%sParcelizer", clazz.getPackage().getName(), clazz.getSimpleName()), false, clazz.getClassLoader());
            this.parcelizers.put(clazz.getName(), parcelizerClass);
        }
        return parcelizerClass;
    }
    
    /**
     * The declared method must take exactly the item's runtime class, and the Parcelizer is found
     * by that class's name, so a subclass item does not reuse its parent's Parcelizer.
     */
    private Method getWriteMethod(final Class clazz) throws NoSuchMethodException, ClassNotFoundException {
        Method method;
        if ((method = this.writeMethods.get(clazz.getName())) == null) {
            final Class parcelizerClass = this.getParcelizerClass(clazz);
            method = parcelizerClass.getDeclaredMethod("write", clazz, AbstractParcel.class);
            this.writeMethods.put(clazz.getName(), method);
        }
        return method;
    }
    
    // The base implementation ignores these flags.
    public void setFlags(final boolean flag, final boolean otherFlag) {
    }
    
    /**
     * Reports false, consistent with setFlags storing nothing.
     */
    public boolean hasFlags() {
        return false;
    }
}
