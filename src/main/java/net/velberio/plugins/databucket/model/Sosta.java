/*
 * Maps a Sosta record to and from service JSON through a lazily built Gson, and links it to three
 * other parts: static helpers that read and save lists through SostaRepository, helpers that find,
 * cancel or reschedule the two local notifications tied to a rifVendita, and instance methods that
 * call SostaService. Each remote call follows the same path: parse the JSON reply into Sosta
 * objects, copy ambiente, guidAccount and tessera onto them, save the list, then report through
 * the SostaServiceCallback. A transient flag, set through setTerminata, makes later prolunga and
 * termina calls report failure at once.
 */
package net.velberio.plugins.databucket.model;

import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;
import de.appplant.cordova.plugin.notification.Options;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velberio.plugins.databucket.helpers.SostaDateHelper;
import net.velberio.plugins.sostaservice.SostaService;
import net.velberio.plugins.sostaservice.SostaServiceCallback;
import net.velberio.plusnetworking.Ambiente;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sosta implements Comparable<Sosta> {

    protected static final String TAG = "Sosta";
    /**
     * Marked transient, so Gson neither writes nor reads it; instances Gson creates through the
     * no-argument constructor start with it false.
     */
    private transient AtomicBoolean mTerminata = new AtomicBoolean(false);

    /**
     * When reading, Gson accepts RiferimentoSosta, RifVendita or RifSosta for this field; when
     * writing it uses RiferimentoSosta. The notification lookup parses this value as an int, so a
     * non-numeric value finds no notifications.
     */
    @SerializedName(value = "RiferimentoSosta", alternate = {"RifVendita", "RifSosta"})
    public String rifVendita;

    /**
     * dataInizio and dataFine are converted by the SostaDateHelper adapter registered in
     * JsonHelpers.
     */
    @SerializedName(value = "DataInizio")
    public DateTime dataInizio;

    @SerializedName(value = "DataFine")
    public DateTime dataFine;

    @SerializedName(value = "Vettore")
    public String vettore;

    @SerializedName(value = "Targa")
    public String targa;

    @SerializedName(value = "Importo")
    public double importo;

    @SerializedName(value = "CodiceParcheggio", alternate = "CodParcheggio")
    public String codiceParcheggio;

    @SerializedName(value = "CodiceStallo", alternate = "CodStallo")
    public String codiceStallo;

    @SerializedName(value = "Parcheggio")
    public String parcheggio;

    @SerializedName(value = "Minuti")
    public int minuti;

    @SerializedName(value = "MinutiPagati")
    public int minutiPagati;

    @SerializedName(value = "Prolungabile")
    public boolean prolungabile;

    @SerializedName(value = "Comune")
    public String comune;

    /**
     * Without SerializedName, Gson uses tessera, guidAccount and ambiente as keys; the remote
     * calls below overwrite all three on parsed records with the caller's values.
     */
    public String tessera;

    public String guidAccount;

    public Ambiente ambiente;

    /**
     * Costruttori
     */

    public Sosta() {
        /*
         * Empty constructor used by GSon
         */
    }

    /**
     * Copies every argument into its field without checks; codParcheggio and codStallo land in
     * codiceParcheggio and codiceStallo.
     */
    public Sosta(String rifVendita, DateTime dataInizio, DateTime dataFine,
                 String vettore, String targa, double importo, String codParcheggio,
                 String codStallo, String parcheggio, int minuti, int minutiPagati,
                 boolean prolungabile, String comune, String tessera, String guidAccount,
                 Ambiente ambiente) {
        this.rifVendita = rifVendita;
        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
        this.vettore = vettore;
        this.targa = targa;
        this.importo = importo;
        this.codiceParcheggio = codParcheggio;
        this.codiceStallo = codStallo;
        this.parcheggio = parcheggio;
        this.minuti = minuti;
        this.minutiPagati = minutiPagati;
        this.prolungabile = prolungabile;
        this.comune = comune;
        this.tessera = tessera;
        this.guidAccount = guidAccount;
        this.ambiente = ambiente;
    }

    /**
     * ##############################################################################
     * #       STATIC METHODS - CRUD
     *
     */

    public static List<Sosta> allFromRepository(Context applicationContext) {
        // Each static helper builds a fresh SostaRepository bound to Sosta.class and makes one
        // call on it, so no repository object is kept between calls.
        return new SostaRepository<Sosta>(applicationContext, Sosta.class).all();
    }

    public static List<Sosta> attiveFromRepository(Context applicationContext) {
        return new SostaRepository<Sosta>(applicationContext, Sosta.class).allAttive();
    }

    public static Sosta fromRepository(Context applicationContext, String id) {
        return new SostaRepository<Sosta>(applicationContext, Sosta.class).get(id);
    }

    public static void saveToRepository(Context applicationContext, List<Sosta> objects, SQLiteTransactionListener transStatusListener) {
        // Hands the whole list to truncateAndAdd; the listener may be null, as the shorter
        // overloads pass.
        new SostaRepository<Sosta>(applicationContext, Sosta.class).truncateAndAdd(objects, transStatusListener);
    }

    public static void saveToRepository(Context applicationContext, List<Sosta> objects) {
        saveToRepository(applicationContext, objects, null);
    }

    public static void saveToRepository(Context applicationContext, JSONArray objects, SQLiteTransactionListener transStatusListener) {
        // The org.json array is first turned into Sosta objects by JsonHelpers.fromJsonArray, so
        // its keys must follow the Gson field mapping.
        saveToRepository(applicationContext, JsonHelpers.fromJsonArray(objects), transStatusListener);
    }

    public static void saveToRepository(Context applicationContext, JSONArray objects) {
        saveToRepository(applicationContext, JsonHelpers.fromJsonArray(objects));
    }

    public static void deleteAllFromRepository(Context applicationContext, SQLiteTransactionListener transStatusListener) {
        new SostaRepository<Sosta>(applicationContext, Sosta.class).truncate(transStatusListener);
    }

    public static void deleteAllFromRepository(Context applicationContext) {
        deleteAllFromRepository(applicationContext, null);
    }

    public static void clearNotificationsForRifVendita(Context applicationContext, int rifVendita) {
        // Concatenation gives the decimal text of the int, e.g. 42 becomes "42", the String form
        // the lookup parses back.
        clearNotificationsForRifVendita(applicationContext, "" + rifVendita);
    }

    public static void clearNotificationsForRifVendita(Context applicationContext, Sosta sosta) {
        clearNotificationsForRifVendita(applicationContext, sosta.rifVendita);
    }

    /**
     * Mantengo qui una chiave costante associata alla ongoing notification
     */
    private static final String KEY_NOTIFICA_ONGOING = "notificaOngoing";
    /**
     * Mantengo qui una chiave costante associata alla prima notifica (avviso scadenza a 15 minuti)
     */
    private static final String KEY_NOTIFICA_AVVISO_SCADENZA = "notificaAvvisoScadenza";

    /**
     * Scans every notification the Manager returns and keeps at most two: one whose id equals
     * rifVendita parsed as an int goes under KEY_NOTIFICA_AVVISO_SCADENZA, and an ongoing one
     * whose data extra holds the same rifVendita, ignoring case, goes under KEY_NOTIFICA_ONGOING.
     * Any exception, such as NumberFormatException for a non-numeric rifVendita while
     * notifications exist, is printed and the map built so far is returned, so callers treat a
     * missing key as nothing to do.
     */
    private static final Map<String, Notification> getNotificationsForRifVendita(Context applicationContext, String rifVendita) {
        Map<String, Notification> mapNotifications = new HashMap<>();
        try {
            Manager mManager = Manager.getInstance(applicationContext);
            List<Notification> notifications = mManager.getAll();
            for (Notification notification : notifications) {
                // Once both keys are filled, the scan stops at the start of the next iteration and
                // skips the remaining notifications.
                if (mapNotifications.containsKey(KEY_NOTIFICA_ONGOING) && mapNotifications.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) {
                    return mapNotifications;
                }
                if ((Integer.parseInt(rifVendita) == notification.getId())) {
                    mapNotifications.put(KEY_NOTIFICA_AVVISO_SCADENZA, notification);
                    // continue keeps an id match from also being tested as the ongoing
                    // notification.
                    continue;
                }
                //cerco se è la notifica per la sosta in corso e la recupero
                if (notification.getOptions().isOngoing()) {
                    // An ongoing notification with no "data" is read as an empty extra and
                    // skipped. If several ongoing notifications match, the last one wins.
                    String compareTo = new JSONObject(notification.getOptions().getDict().optString("data", "{}")).optString("rifVendita");
                    if (compareTo != null && compareTo.equalsIgnoreCase(rifVendita)) {
                        mapNotifications.put(KEY_NOTIFICA_ONGOING, notification);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapNotifications;
    }

    /**
     * Cancella le notifiche associate alla sosta
     */
    public static void clearNotificationsForRifVendita(Context applicationContext, String rifVendita) {
        Map<String, Notification> mapNotifications = getNotificationsForRifVendita(applicationContext, rifVendita);
        // Each notification is cancelled only if the lookup found it, so an unknown rifVendita or
        // a failed lookup cancels nothing.
        if (mapNotifications.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) {
            mapNotifications.get(KEY_NOTIFICA_AVVISO_SCADENZA).cancel();
        }
        if (mapNotifications.containsKey(KEY_NOTIFICA_ONGOING)) {
            mapNotifications.get(KEY_NOTIFICA_ONGOING).cancel();
        }
    }

    /**
     * Reschedules the notifications already present for this sosta to match its current dates,
     * reusing each one's stored options and builder; none is created if absent. dataFine, and for
     * the ongoing one dataInizio, must be non-null when the matching notification exists.
     */
    public static void updateNotifications(Context applicationContext, Sosta sosta) throws JSONException {
        Map<String, Notification> mapNotifications = getNotificationsForRifVendita(applicationContext, sosta.rifVendita);
        if (mapNotifications.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) {
            Notification notification = mapNotifications.get(KEY_NOTIFICA_AVVISO_SCADENZA);
            Options options = new Options(applicationContext).parse(notification.getOptions().getDict());
            // Fires 15 minutes before dataFine in epoch seconds: a dataFine of 10:30 gives 10:15,
            // and its millisecond value is divided by 1000.
            long at = sosta.dataFine.minusMinutes(15).getMillis() / 1000;
            options.setAt(at);
            new Notification(applicationContext, options, notification.builder, null).schedule();
        }
        if (mapNotifications.containsKey(KEY_NOTIFICA_ONGOING)) {
            Notification notification = mapNotifications.get(KEY_NOTIFICA_ONGOING);
            Options options = new Options(applicationContext).parse(notification.getOptions().getDict());
            // The ongoing notification is set at the start time, and its text shows dataFine in
            // Joda's default medium date-time style.
            long at = sosta.dataInizio.getMillis() / 1000;
            options.setAt(at);
            DateTimeFormatter formatter = DateTimeFormat.mediumDateTime();
            options.setText(formatter.print(sosta.dataFine));
            // Keeps the existing data extra and only adds or overwrites endTime, as a full ISO
            // 8601 string with milliseconds and offset.
            JSONObject data = new JSONObject(notification.getOptions().getDict().optString("data", "{}"));
            data.put("endTime", ISODateTimeFormat.dateTime().print(sosta.dataFine));
            options.setExtra(data);
            new Notification(applicationContext, options, notification.builder, null).schedule();
        }
    }

    public void updateNotifications(Context applicationContext) throws JSONException {
        Sosta.updateNotifications(applicationContext, this);
    }

    /**
     * ##############################################################################
     * #       METODI DI ISTANZA
     *
     */

    /**
     * Prolunga la sosta
     */
    public void prolunga(Context applicationContext, final DateTime hasToBePayed, SostaServiceCallback<Sosta> callback) {
        final Context context = applicationContext;
        try {
            // This throw is caught by the outer catch, so an already terminated sosta reaches
            // callback.onFailure synchronously, before any request is made.
            if ( mTerminata.get() ) {
                throw new RuntimeException("Impossibile prolngare una sosta già terminata terminata");
            }

            SostaService mSostaService = new SostaService(applicationContext, ambiente);
            // hasToBePayed is sent as an ISO 8601 string in UTC.
            String dataParcheggio = SostaDateHelper.toISO8601(hasToBePayed, DateTimeZone.UTC);
            final SostaServiceCallback<Sosta> mCallback = callback;
            mSostaService.extendParkingTime(tessera, guidAccount, dataParcheggio, vettore, rifVendita, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure, caused by:", e);
                    mCallback.onFailure(Sosta.this, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        JSONObject jsonObject = SostaService.getJsonResponseBody(response);
                        // The reply must be an object whose Data object holds a SosteAttive array;
                        // a missing key throws JSONException, which goes to onFailure.
                        JSONObject dataObject = jsonObject.getJSONObject("Data");
                        JSONArray arrayObject = dataObject.getJSONArray("SosteAttive");
                        List<Sosta> sosteAttive = Sosta.JsonHelpers.fromJsonArray(arrayObject);
                        // The three fields are overwritten with this instance's values before
                        // saving, whatever the reply held.
                        for (Sosta sosta: sosteAttive) {
                            sosta.ambiente = ambiente;
                            sosta.guidAccount = guidAccount;
                            sosta.tessera = tessera;
                        }
                        // After saving through truncateAndAdd, the record is read back by this
                        // rifVendita, so the callback gets the stored record rather than this
                        // instance.
                        saveToRepository(context, sosteAttive);
                        Sosta sosta = Sosta.fromRepository(context, rifVendita);
                        mCallback.onSuccess(sosta);
                    } catch (Exception e) {
                        Log.e(TAG, "Errore su onResponse, caused by:", e);
                        mCallback.onFailure(Sosta.this, e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Errore su prolunga, caused by:", e);
            callback.onFailure(this, e);
        }
    }

    /**
     * Al termine del metodo termina il flag mTerminata viene settato a true
     * ES: Quando l'utente termina la sosta
     */
    public void setTerminata() {
        // Only ever sets the flag to true; nothing in this class clears it.
        synchronized (this) {
            mTerminata.set(true);
        }
    }

    /**
     * Termina la sosta
     */
    public void termina(Context applicationContext, SostaServiceCallback<Sosta> callback) {
        final Context context = applicationContext;
        try {
            // As in prolunga, this throw lands in the outer catch and reaches callback.onFailure
            // before any request.
            if ( mTerminata.get() ) {
                throw new RuntimeException("Sosta già terminata");
            }

            SostaService mSostaService = new SostaService(applicationContext, ambiente);
            final SostaServiceCallback<Sosta> mCallback = callback;
            final Sosta sosta = this;
            mSostaService.stopParking(tessera, guidAccount, vettore, rifVendita, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure, caused by:", e);
                    mCallback.onFailure(Sosta.this, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        JSONObject jsonObject = SostaService.getJsonResponseBody(response);
                        // Set as soon as the reply body is read and before Data is parsed, so a
                        // later parse failure still leaves this instance terminated while
                        // onFailure is reported.
                        sosta.setTerminata();
                        JSONObject dataObject = jsonObject.getJSONObject("Data");
                        JSONArray arrayObject = dataObject.getJSONArray("SosteAttive");
                        List<Sosta> sosteAttive = Sosta.JsonHelpers.fromJsonArray(arrayObject);
                        // The loop variable shadows the final local sosta only inside the loop;
                        // after it, sosta again means this instance, which is what onSuccess
                        // receives.
                        for (Sosta sosta: sosteAttive) {
                            sosta.ambiente = ambiente;
                            sosta.guidAccount = guidAccount;
                            sosta.tessera = tessera;
                        }
                        saveToRepository(context, sosteAttive);
                        mCallback.onSuccess(sosta);
                    } catch (Exception e) {
                        Log.e(TAG, "Errore su onResponse, caused by:", e);
                        mCallback.onFailure(Sosta.this, e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Errore su termina, caused by:", e);
            callback.onFailure(this, e);
        }
    }

    /**
     * Questa è la chiamata per ottenere le soste attive dal servizio
     */
    public void aggiornaElencoSosteAttive(Context applicationContext, Ambiente ambiente, String guidAccount, String  tessera, final SostaServiceCallback<List<Sosta>> callback) {
        final Context context = applicationContext;
        try {
            // The ambiente, guidAccount and tessera parameters shadow the fields of the same name,
            // so the request and the copied values come from the arguments, not from this
            // instance.
            SostaService mSostaService = new SostaService(applicationContext, ambiente);
            mSostaService.fetchSosteAttive(tessera, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Each failure path hands the callback a new empty list along with the
                    // exception.
                    callback.onFailure( new ArrayList<Sosta>(), e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        JSONObject jsonObject = SostaService.getJsonResponseBody(response);
                        // Here Data is itself the array, unlike the Data.SosteAttive layout read
                        // by prolunga and termina.
                        JSONArray arrayObject = jsonObject.getJSONArray("Data");
                        List<Sosta> sosteAttive = Sosta.JsonHelpers.fromJsonArray(arrayObject);

                        for (Sosta sosta: sosteAttive) {
                            sosta.ambiente = ambiente;
                            sosta.guidAccount = guidAccount;
                            sosta.tessera = tessera;
                        }

                        saveToRepository(context, sosteAttive);
                        // The callback receives the list read back through attiveFromRepository,
                        // not the parsed reply.
                        List<Sosta> soste = Sosta.attiveFromRepository(context);
                        callback.onSuccess(soste);
                    } catch (Exception e) {
                        callback.onFailure( new ArrayList<Sosta>(), e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            callback.onFailure(new ArrayList<Sosta>(), e);
        }
    }

    @Override
    public int compareTo(Sosta o) {
        // Plain string ordering on rifVendita, so "10" sorts before "9".
        return this.rifVendita.compareTo(o.rifVendita);
    }

    /**
     * Confronta due soste tramite rifVendita
     */
    public boolean equals(Sosta other) {
        // Two null rifVendita values count as equal; otherwise String.equals decides, so case
        // matters.
        return this.rifVendita == null ? other.rifVendita == null : this.rifVendita.equals(other.rifVendita);
    }

    public void clearNotifications(Context applicationContext) {
        Sosta.clearNotificationsForRifVendita( applicationContext, rifVendita);
    }

    /**
     * ##############################################################################
      * #       INTERNAL HELPERS
     *
     */
    public static final class JsonHelpers {

        private static Gson gson;

        /**
         * Built on first use and then reused; it registers SostaDateHelper for DateTime and a
         * deserializer and serializer for Ambiente.
         */
        private static Gson getGson() {
            if (gson == null) {
                gson = new GsonBuilder()
                        .registerTypeAdapter(DateTime.class, new SostaDateHelper())
                        .registerTypeAdapter(Ambiente.class, new JsonDeserializer<Ambiente>() {
                            @Override
                            public Ambiente deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                                String ambiente = json.getAsString();
                                // Matching ignores case, so "TEST", "Stage" and "prod" all map;
                                // any other string gives null and leaves the field null.
                                if ( ambiente.equalsIgnoreCase("test") ) {
                                    return Ambiente.Test;
                                } else if ( ambiente.equalsIgnoreCase("stage") ) {
                                    return Ambiente.Stage;
                                } else if ( ambiente.equalsIgnoreCase("prod") ) {
                                    return Ambiente.Prod;
                                } else {
                                    return null;
                                }
                            }
                        })
                        .registerTypeAdapter(Ambiente.class, new JsonSerializer<Ambiente>() {

                            @Override
                            public JsonElement serialize(Ambiente src, Type typeOfSrc, JsonSerializationContext context) {
                                // Writes the lowercase names the deserializer reads, so a stored
                                // Ambiente reads back to the same constant.
                                if ( src == Ambiente.Test ) {
                                    return new JsonPrimitive("test");
                                }  else if (src == Ambiente.Stage) {
                                    return new JsonPrimitive("stage");
                                } else if ( src == Ambiente.Prod) {
                                    return new JsonPrimitive("prod");
                                }
                                return null;
                            }
                        })
                        .create();
            }
            return gson;
        }

        /**
         * Deserializza una sosta
         */
        public static Sosta fromJson(JsonElement json) {
            return getGson().fromJson(json, Sosta.class);
        }

        public static List<Sosta> fromJsonArray(JSONArray jsonArray) {
            // The anonymous TypeToken subclass keeps the generic ArrayList<Sosta> type that
            // erasure would drop, and the org.json array goes through its string form so Gson can
            // parse it.
            Type listType = new TypeToken<ArrayList<Sosta>>() {}.getType();
            return getGson().fromJson(jsonArray.toString(), listType);
        }
    }
}
