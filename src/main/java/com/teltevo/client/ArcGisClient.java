/*
 * Signs a user in to an ArcGIS portal by scripting its OAuth2 web flow with a username and
 * password, and exchanges the resulting code for access and refresh tokens. It then posts features
 * and file attachments to a feature service layer. Connect runs Authorize, then
 * GetAccessTokenFromAuthorizationCode, and keeps the tokens in fields; SendData and SendAttachment
 * each first call RefreshAccessToken, which uses the refresh token Connect stores. Each request
 * builds a new OkHttp client with an optional HTTP proxy and redirects turned off, and replies are
 * read by cutting text between fixed markers, not by parsing JSON.
 */
package com.teltevo.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ArcGisClient
{
	public static final String ESRI_DESKTOP_ID = "YOUR_CLIENT_ID";
	public static final String ESRI_DESKTOP_REDIRECTURL = "http://localhost/teltevo";
	public static final String ESRI_DESKTOP_SECRET = "YOUR_CLIENT_SECRET";

	protected String _clientId;
	protected String _clientSecret;
	protected String _userName;
	protected String _password;
	protected String _redirectUri;

	// The server's base address: the system property arcgis.url, else ArcGIS Online.
	private String _baseUrl = System.getProperty("arcgis.url", "https://www.arcgis.com");

	private boolean _useProxy;
	private String _proxyHost;
	private int _proxyPort;

	public ArcGisClient(String clientId, String clientSecret, String userName, String password, String redirectUri,
					boolean useProxy, String proxyHost, int proxyPort)
	{
		_clientId = clientId;
		_clientSecret = clientSecret;
		_userName = userName;
		_password = password;
		_redirectUri = redirectUri;

		_useProxy = useProxy;
		_proxyHost = proxyHost;
		_proxyPort = proxyPort;
	}

	public ArcGisClient(String clientId, String clientSecret, String userName, String password, String redirectUri)
	{
		this(clientId, clientSecret, userName, password, redirectUri, false, "", 0);
	}

	/**
	 * These stay null until first set by Connect.
	 */
	protected String _authorizationCode = null;
	protected String _refreshToken = null;
	protected String _accessToken = null;

	/**
	 * Returns true only when both the sign-in and the token exchange succeed; if the exchange
	 * fails, _authorizationCode keeps the new code while both tokens keep their earlier values.
	 */
	public boolean Connect()
	{
		_authorizationCode = Authorize(_clientId, _redirectUri, _userName, _password);

		if (_authorizationCode == null)
		{
			return false;
		}

		Map<String, String> accessTokens = new HashMap<String, String>();

		if (!GetAccessTokenFromAuthorizationCode(_authorizationCode, accessTokens))
		{
			return false;
		}

		// A marker missing from the token reply leaves an empty string here, not null.
		_accessToken = accessTokens.get("access_token");
		_refreshToken = accessTokens.get("refresh_token");
		return true;
	}

	public String getAuthorizationCode()
	{
		return _authorizationCode;
	}

	public String getRefreshToken()
	{
		return _refreshToken;
	}

	public String getAccessToken()
	{
		return _accessToken;
	}

	/**
	 * Fetches the authorize page and cuts the oauth_state value out of it, then posts the
	 * credentials with that state to the sign-in form. It returns what follows code= in the 302
	 * reply's Location header, or null when a step fails.
	 */
	private String Authorize(String clientId, String redirectUri, String userName, String password)
	{
		StringBuilder responseStringBuilder = new StringBuilder();

		String encodedRedirectUri = ""; //$NON-NLS-1$
		try
		{
			encodedRedirectUri = URLEncoder.encode(redirectUri, "UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		String url = _baseUrl + "/sharing/rest/oauth2/authorize?response_type=code&client_id=" //$NON-NLS-1$
						+ clientId + "&redirect_uri=" + encodedRedirectUri; //$NON-NLS-1$
		int responseCode = HttpGet(url, responseStringBuilder);

		// 0 means HttpGet caught an exception; besides it only 400 and 500 stop here, so any other
		// status, including other errors, goes on to the state search.
		switch (responseCode)
		{
		case 0:
			return null;

		case 400:
			return null;

		case 500:
			return null;
		}

		// A page containing "oauth_state":"abc","client_id" yields abc; without those markers the
		// state is an empty string.
		String oAuthState = ExtractText(responseStringBuilder.toString(), "\"oauth_state\":\"", "\",\"client_id\""); //$NON-NLS-1$ //$NON-NLS-2$

		Map<String, String> nameValuePairs = new HashMap<String, String>();
		nameValuePairs.put("user_orgkey", ""); //$NON-NLS-1$ //$NON-NLS-2$
		nameValuePairs.put("username", userName);
		nameValuePairs.put("password", password);
		nameValuePairs.put("oauth_state", oAuthState);

		// Case-insensitive keys let the later lookup of Location match, since OkHttp's header
		// multimap stores lowercase names.
		Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

		responseCode = HttpPost(_baseUrl + "/sharing/oauth2/signin", nameValuePairs, responseStringBuilder,
						headers);

		// HttpPost does not follow redirects, so the sign-in's 302 and its Location header reach
		// this check.
		if (responseCode != 302)
		{
			return null;
		}

		List<String> header = headers.get("Location"); //$NON-NLS-1$

		// For a Location ending ?code=XYZ the result is XYZ; everything after code= is kept,
		// including any later parameters.
		return ExtractText(header.get(0), "code=", "");
	}

	/**
	 * Posts the authorization-code grant with the client id, secret and redirect URI, and on HTTP
	 * 200 puts the two token strings into the caller's map.
	 */
	private boolean GetAccessTokenFromAuthorizationCode(String authorizationCode, Map<String, String> accessToken)
	{
		Map<String, String> nameValuePairs = new HashMap<String, String>();
		nameValuePairs.put("code", authorizationCode); //$NON-NLS-1$
		nameValuePairs.put("grant_type", "authorization_code"); //$NON-NLS-1$ //$NON-NLS-2$
		nameValuePairs.put("client_id", _clientId); //$NON-NLS-1$
		nameValuePairs.put("client_secret", _clientSecret); //$NON-NLS-1$
		nameValuePairs.put("redirect_uri", _redirectUri); //$NON-NLS-1$
		StringBuilder responseStringBuilder = new StringBuilder();
		int responseCode = HttpPost(_baseUrl + "/sharing/rest/oauth2/token/", nameValuePairs, //$NON-NLS-1$
						responseStringBuilder, null);

		if (responseCode != 200)
		{
			return false;
		}

		// The markers need access_token to be followed directly by expires_in, and refresh_token
		// to be the last field before the closing brace; any other field order gives empty
		// strings.
		String accessTokenCode = ExtractText(responseStringBuilder.toString(), "\"access_token\":\"", //$NON-NLS-1$
						"\",\"expires_in\""); //$NON-NLS-1$
		String refreshTokenCode = ExtractText(responseStringBuilder.toString(), "\"refresh_token\":\"", //$NON-NLS-1$
						"\"}"); //$NON-NLS-1$
		accessToken.put("access_token", accessTokenCode); //$NON-NLS-1$
		accessToken.put("refresh_token", refreshTokenCode); //$NON-NLS-1$
		return true;
	}

	/**
	 * Returns the HTTP status and appends the body to str; non-2xx replies still return their code
	 * and body, and any exception is logged and gives 0.
	 */
	private int HttpGet(String targetUrl, StringBuilder str)
	{
		int responseCode = 0;

		try
		{
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			if (_useProxy)
			{
				clientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxyHost, _proxyPort)));
			}

			clientBuilder.followRedirects(false);

			OkHttpClient client = clientBuilder.build();

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(targetUrl);

			Request request = requestBuilder.build();

			Response response = client.newCall(request).execute();
			responseCode = response.code();
			str.append(response.body().string());
		}
		catch (Exception e)
		{
			Log.e("ArcGisClient", "HttpGet: " + e.getMessage());
		}

		return responseCode;
	}

	/**
	 * Sends the pairs as a URL-encoded form; when headers is non-null, each response header name
	 * is copied with its list of values. Status and exception handling match HttpGet.
	 */
	private int HttpPost(String fullUrl, Map<String, String> nameValuePairs, StringBuilder str,
					Map<String, List<String>> headers)
	{
		int responseCode = 0;

		try
		{
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			if (_useProxy)
			{
				clientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxyHost, _proxyPort)));
			}

			clientBuilder.followRedirects(false);

			OkHttpClient client = clientBuilder.build();

			FormBody.Builder formBodyBuilder = new FormBody.Builder();

			for (Map.Entry<String, String> pair : nameValuePairs.entrySet())
			{
				formBodyBuilder.add(pair.getKey(), pair.getValue());
			}
			
			FormBody formBody = formBodyBuilder.build();

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(fullUrl);
			requestBuilder.post(formBody);

			Request request = requestBuilder.build();

			Response response = client.newCall(request).execute();
			responseCode = response.code();

			if (headers != null)
			{
				for (Map.Entry<String, List<String>> ent : response.headers().toMultimap().entrySet())
				{
					headers.put(ent.getKey(), ent.getValue());
				}
			}

			str.append(response.body().string());
		}
		catch (Exception e)
		{
			Log.e("ArcGisClient", "HttpGet: " + e.getMessage());
		}

		return responseCode;
	}

	/**
	 * Same as HttpPost but posts a body the caller built, such as the multipart upload in
	 * SendAttachment.
	 */
	private int HttpPostBody(String url, RequestBody body, StringBuilder str, Map<String, List<String>> headers)
	{
		int responseCode = 0;

		try
		{
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			if (_useProxy)
			{
				clientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxyHost, _proxyPort)));
			}

			clientBuilder.followRedirects(false);

			OkHttpClient client = clientBuilder.build();

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			requestBuilder.post(body);

			Request request = requestBuilder.build();

			Response response = client.newCall(request).execute();
			responseCode = response.code();

			if (headers != null)
			{
				for (Map.Entry<String, List<String>> ent : response.headers().toMultimap().entrySet())
				{
					headers.put(ent.getKey(), ent.getValue());
				}
			}

			str.append(response.body().string());
		}
		catch (Exception e)
		{
			Log.e("ArcGisClient", "HttpGet: " + e.getMessage());
		}

		return responseCode;
	}

	/**
	 * Returns the text between beforeText and afterText, where an empty afterText means the end of
	 * the body. For body "a=1&code=XYZ", beforeText "code=" and afterText "", start is 4+5=9 and
	 * the result is "XYZ". If beforeText is missing or the end does not fall after the start, the
	 * result is "".
	 */
	private String ExtractText(String body, String beforeText, String afterText)
	{
		String resultStr = "";
		int startTokenIndex = body.indexOf(beforeText) + beforeText.length();
		int endTokenIndex = body.length();

		if (!afterText.isEmpty())
		{
			// The end marker is searched from the start of the body, so its first occurrence
			// anywhere is the one used.
			endTokenIndex = body.indexOf(afterText);
		}

		if ((startTokenIndex >= beforeText.length()) && (endTokenIndex > startTokenIndex))
		{
			resultStr = body.substring(startTokenIndex, endTokenIndex);
		}

		return resultStr;
	}

	/**
	 * Returns the text of the zero-based instance-th match, with each search resuming after the
	 * previous match's afterText. For body "objectId":5,"objectId":7, and instance 1, the first
	 * pass finds 5 and sets i to 1, which is not above 1, so a second pass finds 7 and stops.
	 * Fewer matches than instance+1 yield an empty string.
	 */
	private String ExtractTextEx(String body, String beforeText, String afterText, int instance)
	{
		String resultStr = "";
		int startTokenIndex = 0;
		int endTokenIndex = 0;
		int searchStartIndex = 0;
		int i = 0;

		while (true)
		{
			startTokenIndex = body.indexOf(beforeText, searchStartIndex) + beforeText.length();

			if (startTokenIndex <= beforeText.length())
			{
				break;
			}

			endTokenIndex = body.indexOf(afterText, startTokenIndex);

			if (endTokenIndex == -1)
			{
				break;
			}

			searchStartIndex = endTokenIndex + afterText.length();

			if (++i <= instance)
			{
				continue;
			}

			break;
		}

		if ((startTokenIndex > beforeText.length()) && (endTokenIndex > startTokenIndex))
		{
			resultStr = body.substring(startTokenIndex, endTokenIndex);
		}

		return resultStr;
	}

	/**
	 * Posts the refresh-token grant and replaces _accessToken with the token cut from a 200 reply,
	 * returning true only when that token is non-empty. A non-200 reply returns false and leaves
	 * the old token in place.
	 */
	public boolean RefreshAccessToken()
	{
		Map<String, String> nameValuePairs = new HashMap<String, String>();
		nameValuePairs.put("grant_type", "refresh_token"); //$NON-NLS-1$ //$NON-NLS-2$
		nameValuePairs.put("client_id", _clientId); //$NON-NLS-1$
		nameValuePairs.put("refresh_token", _refreshToken);
		StringBuilder responseStringBuilder = new StringBuilder();

		int responseCode = HttpPost(_baseUrl + "/sharing/rest/oauth2/token/", nameValuePairs,
						responseStringBuilder, null);

		if (responseCode != 200)
		{
			return false;
		}

		_accessToken = ExtractText(responseStringBuilder.toString(), "\"access_token\":\"", "\",\"expires_in\"");

		return (_accessToken != null) && (!_accessToken.isEmpty());
	}

	/**
	 * Posts features read from jsonFeatureStream to the layer's addFeatures endpoint; layer 2
	 * appends /FeatureServer/2/addFeatures to serviceUrl. A failed refresh returns a response with
	 * Success false and ResponseCode 0. The stream is read to its end but not closed here.
	 */
	public SendDataResponse SendData(String serviceUrl, int layerIndex, InputStream jsonFeatureStream)
					throws IOException
	{
		SendDataResponse response = new SendDataResponse();

		if (!RefreshAccessToken())
		{
			return response;
		}

		serviceUrl += String.format("/FeatureServer/%d/addFeatures", layerIndex);

		StringBuilder features = new StringBuilder();
		GetTextFromStream(jsonFeatureStream, features);

		// Use the post method
		Map<String, String> nameValuePairs = new HashMap<String, String>();
		nameValuePairs.put("f", "json");
		nameValuePairs.put("token", _accessToken); //$NON-NLS-1$
		nameValuePairs.put("features", features.toString());

		StringBuilder responseStringBuilder = new StringBuilder();
		response.ResponseCode = HttpPost(serviceUrl, nameValuePairs, responseStringBuilder, null);
		response.ResponseBody = responseStringBuilder.toString();

		// A non-200 reply returns with its code and body, Success false and no Results.
		if (response.ResponseCode != 200)
		{
			return response;
		}

		// A 200 reply can still carry an error object. Its code text goes through
		// Integer.parseInt, which throws out of this method if the text is not an integer.
		String errorCodeStr = ExtractText(responseStringBuilder.toString(), "\"error\":{\"code\":", //$NON-NLS-1$
						",\"message\""); //$NON-NLS-1$

		if ((errorCodeStr != null) && !errorCodeStr.isEmpty())
		{
			// Error.
			String errorMessageStr = ExtractText(responseStringBuilder.toString(), "\"message\":\"", //$NON-NLS-1$
							"\",\"details\""); //$NON-NLS-1$

			response.ErrorCode = Integer.parseInt(errorCodeStr);
			response.ErrorMessage = errorMessageStr;
		}
		else
		{
			String objectIdStr;

			int recordIndex = 0;

			ArrayList<SendSightingResult> sendSightingResults = new ArrayList<SendSightingResult>();

			// Pairs the index-th objectId with the index-th success value and stops at the first
			// index with no objectId. For results 5 and 6, indexes 0 and 1 add entries and index 2
			// ends the loop, giving two Results; a reply with no results gives an empty array with
			// Success still true.
			do
			{
				objectIdStr = ExtractTextEx(response.ResponseBody, "\"objectId\":", ",", recordIndex);
				String successStr = ExtractTextEx(response.ResponseBody, "\"success\":", "}", recordIndex);

				if (objectIdStr.isEmpty())
				{
					break;
				}

				SendSightingResult result = new SendSightingResult();
				result.ObjectId = Integer.parseInt(objectIdStr);
				result.Success = Boolean.parseBoolean(successStr);

				sendSightingResults.add(result);

				recordIndex++;
			}
			while (objectIdStr != "");

			response.Results = sendSightingResults.toArray(new SendSightingResult[sendSightingResults.size()]);

			response.Success = true;
		}

		return response;
	}

	/**
	 * Uploads the file as a multipart part named attachment to one feature's addAttachment
	 * endpoint; layer 2 and object 15 give /FeatureServer/2/15/addAttachment. The file is read
	 * when the request is sent, so a missing file ends in HttpPostBody's catch with ResponseCode
	 * 0.
	 */
	public SendAttachmentResponse SendAttachment(String serviceUrl, int layerIndex, int objectId, String filePath)
	{
		SendAttachmentResponse response = new SendAttachmentResponse();

		if (!RefreshAccessToken())
		{
			return response;
		}

		String url = serviceUrl + String.format("/FeatureServer/%d/%d/addAttachment", layerIndex, objectId);

		File file = new File(filePath);
		MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");

		MultipartBody.Builder builder = new MultipartBody.Builder();

		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("f", "json");
		builder.addFormDataPart("token", _accessToken);
		builder.addFormDataPart("attachment", file.getName(), RequestBody.create(MEDIA_TYPE_OCTET_STREAM, file));

		StringBuilder responseStringBuilder = new StringBuilder();
		response.ResponseCode = HttpPostBody(url, builder.build(), responseStringBuilder, null);

		response.ResponseBody = responseStringBuilder.toString();

		if (response.ResponseCode != 200)
		{
			return response;
		}

		String errorCodeStr = ExtractText(responseStringBuilder.toString(), "\"error\":{\"code\":", ",\"message\"");

		if ((errorCodeStr != null) && !errorCodeStr.isEmpty())
		{
			// Error.
			String errorMessageStr = ExtractText(responseStringBuilder.toString(), "\"message\":\"", "\",\"details\"");

			response.ErrorCode = Integer.parseInt(errorCodeStr);
			response.ErrorMessage = errorMessageStr;
		}
		else
		{
			response.Success = true;
		}

		return response;
	}

	/**
	 * Reads to end of stream in 1024-byte blocks, then decodes the whole with the platform default
	 * charset, so a character split across blocks stays whole. Always returns true, and read errors
	 * propagate as IOException.
	 */
	private boolean GetTextFromStream(InputStream stream, StringBuilder str) throws IOException
	{
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		while (true)
		{
			int readSize = stream.read(buffer);

			if (readSize != -1)
			{
				bytes.write(buffer, 0, readSize);

				continue;
			}

			break;
		}

		str.append(bytes.toString());

		return true;
	}

	/**
	 * One entry per added feature, in the reply's order. These classes are non-static inner
	 * classes, so creating one needs an enclosing ArcGisClient.
	 */
	public class SendSightingResult
	{
		public int ObjectId = 0;
		public boolean Success = false;
	}

	/**
	 * Success is true only after a 200 reply with no error object. ErrorCode and ErrorMessage are
	 * set only for such an error, and Results only on success.
	 */
	public class SendDataResponse
	{
		public boolean Success = false;
		public int ResponseCode = 0;
		public int ErrorCode;
		public String ErrorMessage;
		public String ResponseBody;
		public SendSightingResult[] Results;
	}

	public class SendAttachmentResponse
	{
		public boolean Success = false;
		public int ResponseCode = 0;
		public int ErrorCode;
		public String ErrorMessage;
		public String ResponseBody;
	}
}
