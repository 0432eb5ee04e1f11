/*
 * Sends parking-session requests (extend, stop, list active) as JSON POSTs through the networking
 * object inherited from BaseService, and gives BaseService this service's environment key, pinning
 * rules and client values. Each request method fills a string map, wraps it in a JSONObject and
 * posts it to urlForResource(ACCOUNT, action), passing the OkHttp Callback through untouched.
 * Callers hand the Response they get to the static getJsonResponseBody, which returns the JSON
 * body only when both the HTTP status and the body's Esito flag report success.
 */
package net.velberio.plugins.sostaservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.velberio.plugins.baseservice.BaseService;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;
import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;

import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SostaService
		extends BaseService
{
	/**
	 * Stage and prod hold the same key, and getBaseUrl chooses only between Test and prod.
	 */
	protected static final String SOSTA_STAGE_SERVICE_KEY = "sosta.v1se";
	protected static final String SOSTA_PROD_SERVICE_KEY = "sosta.v1se";
	protected static final String SOSTA_TEST_SERVICE_KEY = "sosta.v1se.test";

	/**
	 * First path segment for every request here; the action constants below supply the second.
	 */
	public static final String ACCOUNT = "Account";
	public static final String TERMINA_SOSTA = "FineSosta";
	public static final String PROLUNGA_SOSTA = "ProlungaSosta";
	public static final String SOSTE_ATTIVE = "SosteAttive";

	public SostaService(Context context, Ambiente ambiente)
	{
		super(context, ambiente);
	}

	/**
	 * Posts five string fields; the raw Response reaches callback, so it should be checked with
	 * getJsonResponseBody.
	 */
	public void extendParkingTime(String tessera, String guid, String dataTermine, String vettore, String rifVendita, Callback callback)
	{
		Map<String, String> requestParameters = new HashMap<>(5);
		requestParameters.put("DataTermine", dataTermine);
		requestParameters.put("Guid", guid);
		requestParameters.put("RifVendita", rifVendita);
		requestParameters.put("Tessera", tessera);
		requestParameters.put("Vettore", vettore);

		networking.post(urlForResource(ACCOUNT, PROLUNGA_SOSTA), new JSONObject(requestParameters), callback);
	}


	public static JSONObject getJsonResponseBody(Response response) throws SostaServiceUnparsableResponceException, SostaServiceUnsuccessfulResponseException
	{
		// A null response and a non-2xx status both end here, with no message.
		if (response == null) throw new SostaServiceUnsuccessfulResponseException();

		if (!response.isSuccessful()) throw new SostaServiceUnsuccessfulResponseException();

		String errorMessage;
		try
		{
			// string() consumes the body, so a Response can be parsed only once; a missing body,
			// bad JSON or an absent Esito all fall to the catch below.
			JSONObject responseObject = new JSONObject(response.body().string());

			if (responseObject.getBoolean("Esito")) return responseObject;

			// If MsgEsito is also missing, getString throws and the case is reported as
			// unparsable, not unsuccessful.
			errorMessage = responseObject.getString("MsgEsito");
		}
		catch (Exception e)
		{
			throw new SostaServiceUnparsableResponceException(e);
		}


		// Thrown outside the try, so the service's own failure message is not rewrapped as
		// unparsable.
		throw new SostaServiceUnsuccessfulResponseException(errorMessage);
	}


	public void stopParking(String tessera, String guid, String vettore, String rifVendita, Callback callback)
	{
		Map<String, String> requestParameters = new HashMap<>(4);
		requestParameters.put("Guid", guid);
		requestParameters.put("RifVendita", rifVendita);
		requestParameters.put("Tessera", tessera);
		requestParameters.put("Vettore", vettore);

		networking.post(urlForResource(ACCOUNT, TERMINA_SOSTA), new JSONObject(requestParameters), callback);
	}


	public void fetchSosteAttive(String tessera, Callback callback)
	{
		Map<String, String> requestParameters = new HashMap<>(1);
		requestParameters.put("Tessera", tessera);

		networking.post(urlForResource(ACCOUNT, SOSTE_ATTIVE), new JSONObject(requestParameters), callback);
	}


	@Override
	public String getBaseUrl()
	{
		// Every value other than Test, including a stage environment, resolves to the prod key.
		switch (ambiente)
		{
			case Test:
				return SOSTA_TEST_SERVICE_KEY;
			default:
				return SOSTA_PROD_SERVICE_KEY;
		}
	}

	@Override
	public CertificatePinningRule[] getCertificatePinningRules()
	{
		return new CertificatePinningRule[]{
				new CertificatePinningRule("*.parking.example", "",
				                           "",
				                           ""),
				new CertificatePinningRule("*.parking.example", "",
				                           "",
				                           "")
		};
	}

	@Override
	public String getMasterKey()
	{
		return "";
	}

	@Override
	public String getAppClient()
	{
		return "YOUR_APP_CLIENT";
	}
}
