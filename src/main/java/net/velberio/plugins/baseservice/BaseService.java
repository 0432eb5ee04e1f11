package net.velberio.plugins.baseservice;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.reflect.Field;

import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;
import net.velberio.plusnetworking.PlusNetworking;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Classe astratta che espone i metodi basilari dei servizi.
 * Tramite le classi figlio si customizzano le varie proprieta
 */
public abstract class BaseService {

    protected PlusNetworking networking;

    protected Context context;
    protected Ambiente ambiente;

    private BaseService(){

    }

    public BaseService(Context context, Ambiente ambiente){
        this.context = context;
        this.ambiente = ambiente;

        // These abstract methods run while the superclass constructor is still executing. Subclass
        // fields are not yet assigned at that point, so implementations must not depend on them.
        CertificatePinningRule[] rules = getCertificatePinningRules();

        // The client identifier has the form "<getAppClient()>;<version>", e.g. "app" and "2.3.1"
        // give "app;2.3.1". If the version lookup fails, the value ends in a bare ";".
        String appClient = getAppClient() + ";"+getVersionName();
        networking = new PlusNetworking( getMasterKey(), appClient, ambiente, rules);

    }

    /**************************************************************
     *    METODI ASTRATTI CHE DEVONO ESSERE IMPLEMENTATI DA OGNI INTEGRAZIONE
     **************************************************************/

    /**
     * Ritorna la url base relativa all' ambiente.
     */
    abstract protected String getBaseUrl();

    /**
     * Ritorna un identificatore dell'applicazione.
     */
    abstract protected String getAppClient();

    /**
     * Ritorna la masterKey relativa all'ambiente
     */
    abstract protected String getMasterKey();

    /**
     * Ritorna un array di coppie dominio-certificato, che serve a implementare il Certificate Pinning
     */
    abstract protected CertificatePinningRule[] getCertificatePinningRules();

    /**************************************************************
     *                 METODI PROTECTED / PRIVATI
     **************************************************************/

    protected String urlForResource(String ... paths) {
        // Each path is appended after a "/" with no escaping. For example, base "B" with paths "x"
        // and "y" gives "B/x/y". With no paths the base is returned unchanged, and a base ending
        // in "/" produces "//".
        String out = getBaseUrl();
        for(String path:paths) {
            out = out.concat("/").concat(path);
        }
        return out;
    }

    protected String getVersionName() {
        String versionName = "";
        try {
            String packageName = context.getPackageName();
            String buildConfigClassName = packageName + ".BuildConfig";
            // This only resolves when BuildConfig lives in the package the context reports. Any
            // failure is printed and leaves the version as "".
            Class<?> buildConfig = Class.forName(buildConfigClassName);
            Field field = buildConfig.getDeclaredField("VERSION_NAME");
            // VERSION_NAME is static, so the object argument to get() is ignored.
            versionName = (String)field.get(buildConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Esegue una chiamata all'host con un pin fittizio, cosi' che l'errore stampato
     * riporti la firma del certificato dell'host.
     */
    protected void logCertificateSignature(final String hostName) {
        // The call runs off the main thread because Android forbids network access there. Its only
        // output is the printed stack trace.
        AsyncTask task = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    CertificatePinner certificatePinner = new CertificatePinner.Builder()
                            .add(hostName, "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
                            .build();
                    OkHttpClient httpClient = new OkHttpClient.Builder()
                            .certificatePinner(certificatePinner)
                            .build();
                    httpClient.newCall(
                            new Request.Builder().url("https://" + hostName).build())
                            .execute();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }
}
