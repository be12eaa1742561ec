/*
 * Unlike ArcGIS, it keeps accounts, codes, tokens, features and attachments only in memory for the
 * life of the object, and it handles each request under one lock. It checks client_id only for
 * presence and never against a registered app, and its token endpoint ignores client_id and
 * redirect_uri. It accepts any service path and any layer number under /FeatureServer, so features
 * are stored for layers that do not exist.
 */
package com.teltevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the ArcGIS Online server, which can't be reached here. It serves, on 127.0.0.1,
 * only what ArcGisClient calls, in the shapes its text slicing reads: the OAuth authorize page,
 * sign-in against the accounts it was started with, the token endpoint, and addFeatures and
 * addAttachment under any .../FeatureServer/&lt;layer&gt;/ path. What is sent is kept in memory.
 * Point the client at it with the system property arcgis.url=http://127.0.0.1:&lt;port&gt;.
 * From the command line: java com.teltevo.stubs.ArcGisServer &lt;port&gt; user:password ...
 */
public class ArcGisServer
{
	/**
	 * A feature stored by addFeatures: the service path before /FeatureServer, the layer, the
	 * object id it was given and its JSON text.
	 */
	public static class Feature
	{
		public final String service;
		public final int layer;
		public final int objectId;
		public final String json;

		Feature(String service, int layer, int objectId, String json)
		{
			this.service = service;
			this.layer = layer;
			this.objectId = objectId;
			this.json = json;
		}
	}

	/**
	 * An attachment stored by addAttachment: the feature it belongs to, the id it was given, its
	 * file name and content.
	 */
	public static class Attachment
	{
		public final String service;
		public final int layer;
		public final int objectId;
		public final int attachmentId;
		public final String fileName;
		public final byte[] data;

		Attachment(String service, int layer, int objectId, int attachmentId, String fileName, byte[] data)
		{
			this.service = service;
			this.layer = layer;
			this.objectId = objectId;
			this.attachmentId = attachmentId;
			this.fileName = fileName;
			this.data = data;
		}
	}

	private static final Pattern ADD_FEATURES = Pattern.compile("(.*)/FeatureServer/(\\d+)/addFeatures/?");
	private static final Pattern ADD_ATTACHMENT = Pattern.compile("(.*)/FeatureServer/(\\d+)/(\\d+)/addAttachment/?");

	private final int mPort;
	private final Map<String, String> mAccounts = new HashMap<String, String>();
	private HttpServer mServer;

	// oauth_state → redirect_uri, code → redirect_uri; each is used once.
	private final Map<String, String> mStates = new HashMap<String, String>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final Set<String> mRefreshTokens = new HashSet<String>();
	private final Set<String> mAccessTokens = new HashSet<String>();

	private final List<Feature> mFeatures = new ArrayList<Feature>();
	private final List<Attachment> mAttachments = new ArrayList<Attachment>();
	/**
	 * One counter numbers features across all services and layers, unlike ArcGIS, where each layer
	 * numbers its own features.
	 */
	private int mNextObjectId = 1;
	private int mNextAttachmentId = 1;

	/**
	 * port 0 takes any free port; each account is "user:password".
	 */
	public ArcGisServer(int port, String... accounts)
	{
		mPort = port;

		for (String account : accounts)
		{
			int colon = account.indexOf(':');
			if (colon < 0)
				throw new IllegalArgumentException("Account is not user:password: " + account);
			mAccounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
	}

	public void start() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
		mServer.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					Handle(exchange);
				}
				catch (RuntimeException e)
				{
					Send(exchange, 500, "application/json", Error(500, "Internal error: " + e));
				}
				finally
				{
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public void stop()
	{
		if (mServer != null)
		{
			mServer.stop(0);
			mServer = null;
		}
	}

	/**
	 * The port listened on, the one picked when started with port 0.
	 */
	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public synchronized List<Feature> getFeatures()
	{
		return new ArrayList<Feature>(mFeatures);
	}

	public synchronized List<Attachment> getAttachments()
	{
		return new ArrayList<Attachment>(mAttachments);
	}

	private synchronized void Handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Matcher matcher;

		if (method.equals("GET") && path.equals("/sharing/rest/oauth2/authorize"))
		{
			Authorize(exchange, ParseForm(exchange.getRequestURI().getRawQuery()));
		}
		else if (method.equals("POST") && path.equals("/sharing/oauth2/signin"))
		{
			SignIn(exchange, ParseForm(ReadBody(exchange)));
		}
		else if (method.equals("POST") && path.matches("/sharing/rest/oauth2/token/?"))
		{
			Token(exchange, ParseForm(ReadBody(exchange)));
		}
		else if (method.equals("POST") && (matcher = ADD_FEATURES.matcher(path)).matches())
		{
			// No check that the service or layer exists; ArcGIS answers with an error for a layer
			// it does not have.
			AddFeatures(exchange, matcher.group(1), Integer.parseInt(matcher.group(2)), ParseForm(ReadBody(exchange)));
		}
		else if (method.equals("POST") && (matcher = ADD_ATTACHMENT.matcher(path)).matches())
		{
			AddAttachment(exchange, matcher.group(1), Integer.parseInt(matcher.group(2)),
							Integer.parseInt(matcher.group(3)));
		}
		else
		{
			Send(exchange, 404, "application/json", Error(404, "Not found: " + method + " " + path));
		}
	}

	/**
	 * The sign-in page. The page script carries the issued oauth_state directly followed by
	 * client_id.
	 */
	private void Authorize(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String clientId = query.get("client_id");
		String redirectUri = query.get("redirect_uri");

		if (!"code".equals(query.get("response_type")) || (clientId == null) || (redirectUri == null))
		{
			Send(exchange, 400, "application/json", Error(400, "Invalid request parameters.", "\"response_type\""));
			return;
		}

		String state = NewId();
		mStates.put(state, redirectUri);

		Send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Sign In</title></head><body>\n"
						+ "<script>var oAuthInfo = {\"oauth_state\":\"" + state + "\",\"client_id\":\"" + Json(clientId)
						+ "\",\"redirect_uri\":\"" + Json(redirectUri) + "\",\"response_type\":\"code\"};</script>\n"
						+ "<form method=\"post\" action=\"/sharing/oauth2/signin\"></form>\n</body></html>\n");
	}

	/**
	 * Checks the account and the oauth_state: 302 to redirect_uri?code=... when both are right,
	 * else the sign-in page again with an error and no redirect.
	 */
	private void SignIn(HttpExchange exchange, Map<String, String> form) throws IOException
	{
		String state = form.get("oauth_state");
		String redirectUri = (state == null) ? null : mStates.remove(state);
		String userName = form.get("username");
		String password = form.get("password");

		if ((redirectUri == null) || (userName == null) || (password == null)
						|| !password.equals(mAccounts.get(userName)))
		{
			Send(exchange, 200, "text/html; charset=utf-8",
							"<html><body><div class=\"error\">Invalid username or password.</div></body></html>\n");
			return;
		}

		String code = NewId();
		mCodes.put(code, redirectUri);

		exchange.getResponseHeaders().set("Location",
						redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
		exchange.sendResponseHeaders(302, -1);
	}

	/**
	 * Trades an issued code (authorization_code) or refresh token (refresh_token) for tokens,
	 * with access_token, expires_in and refresh_token in that order; 400 and an error otherwise.
	 */
	private void Token(HttpExchange exchange, Map<String, String> form) throws IOException
	{
		String grantType = form.get("grant_type");
		String refreshToken;

		if ("authorization_code".equals(grantType) && (form.get("code") != null)
						&& (mCodes.remove(form.get("code")) != null))
		{
			refreshToken = NewId();
			mRefreshTokens.add(refreshToken);
		}
		else if ("refresh_token".equals(grantType) && mRefreshTokens.contains(form.get("refresh_token")))
		{
			refreshToken = form.get("refresh_token");
		}
		else
		{
			Send(exchange, 400, "application/json", Error(400, "Invalid authorization code or refresh token.",
							"\"invalid_grant\""));
			return;
		}

		String accessToken = NewId();
		mAccessTokens.add(accessToken);

		// expires_in says 1800 seconds, but tokens here never expire, so an access or refresh
		// token keeps working until the server object is dropped; ArcGIS rejects an access token
		// once that time is up.
		Send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken
						+ "\",\"expires_in\":1800,\"refresh_token\":\"" + refreshToken + "\"}");
	}

	private void AddFeatures(HttpExchange exchange, String service, int layer, Map<String, String> form)
					throws IOException
	{
		if (!mAccessTokens.contains(form.get("token")))
		{
			Send(exchange, 200, "application/json", Error(498, "Invalid token."));
			return;
		}

		List<String> features = SplitJsonArray(form.get("features"));

		if (features.isEmpty())
		{
			Send(exchange, 200, "application/json", Error(400, "Unable to add features.", "\"No features.\""));
			return;
		}

		StringBuilder results = new StringBuilder();

		for (String feature : features)
		{
			int objectId = mNextObjectId++;
			mFeatures.add(new Feature(service, layer, objectId, feature));

			results.append(results.length() == 0 ? "" : ",");
			results.append("{\"objectId\":" + objectId + ",\"globalId\":null,\"success\":true}");
		}

		Send(exchange, 200, "application/json", "{\"addResults\":[" + results + "]}");
	}

	private void AddAttachment(HttpExchange exchange, String service, int layer, int objectId) throws IOException
	{
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, Part> parts = ParseMultipart(contentType, ReadBytes(exchange.getRequestBody()));
		Part token = parts.get("token");
		Part attachment = parts.get("attachment");

		if ((token == null) || !mAccessTokens.contains(new String(token.data, "UTF-8")))
		{
			Send(exchange, 200, "application/json", Error(498, "Invalid token."));
			return;
		}

		boolean found = false;

		for (Feature feature : mFeatures)
		{
			if (feature.service.equals(service) && (feature.layer == layer) && (feature.objectId == objectId))
				found = true;
		}

		if (!found)
		{
			Send(exchange, 200, "application/json", Error(404, "Object not found.", "\"objectId " + objectId + "\""));
			return;
		}

		if ((attachment == null) || (attachment.fileName == null))
		{
			Send(exchange, 200, "application/json", Error(400, "No attachment file.", "\"attachment\""));
			return;
		}

		int attachmentId = mNextAttachmentId++;
		mAttachments.add(new Attachment(service, layer, objectId, attachmentId, attachment.fileName, attachment.data));

		Send(exchange, 200, "application/json", "{\"addAttachmentResult\":{\"objectId\":" + attachmentId
						+ ",\"globalId\":null,\"success\":true}}");
	}

	/**
	 * The error object, with code, message and details in the order ArcGisClient slices them.
	 */
	private static String Error(int code, String message, String... details)
	{
		StringBuilder list = new StringBuilder();

		for (String detail : details)
			list.append(list.length() == 0 ? "" : ",").append(detail);

		return "{\"error\":{\"code\":" + code + ",\"message\":\"" + Json(message) + "\",\"details\":[" + list + "]}}";
	}

	private static String Json(String text)
	{
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String NewId()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void Send(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] ReadBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;

		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);

		return out.toByteArray();
	}

	private static String ReadBody(HttpExchange exchange) throws IOException
	{
		return new String(ReadBytes(exchange.getRequestBody()), "UTF-8");
	}

	/**
	 * Decodes a query string or a form-encoded body into name → value.
	 */
	private static Map<String, String> ParseForm(String text) throws UnsupportedEncodingException
	{
		Map<String, String> values = new HashMap<String, String>();

		if ((text == null) || text.isEmpty())
			return values;

		for (String pair : text.split("&"))
		{
			int equals = pair.indexOf('=');
			String name = (equals < 0) ? pair : pair.substring(0, equals);
			String value = (equals < 0) ? "" : pair.substring(equals + 1);
			values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}

		return values;
	}

	/**
	 * The top-level elements of a JSON array as text; a single object counts as one element.
	 */
	private static List<String> SplitJsonArray(String json)
	{
		List<String> elements = new ArrayList<String>();

		if (json == null)
			return elements;

		json = json.trim();

		if (json.startsWith("{"))
		{
			elements.add(json);
			return elements;
		}

		if (!json.startsWith("["))
			return elements;

		int depth = 0;
		int start = -1;
		boolean inString = false;

		for (int i = 0; i < json.length(); i++)
		{
			char c = json.charAt(i);

			if (inString)
			{
				if (c == '\\')
					i++;
				else if (c == '"')
					inString = false;
				continue;
			}

			if (c == '"')
			{
				inString = true;
			}
			else if ((c == '[') || (c == '{'))
			{
				if ((depth++ == 1) && (start < 0))
					start = i;
			}
			else if ((c == ']') || (c == '}'))
			{
				if ((--depth == 1) && (start >= 0))
				{
					elements.add(json.substring(start, i + 1));
					start = -1;
				}
			}
		}

		return elements;
	}

	private static class Part
	{
		String fileName;
		byte[] data;
	}

	/**
	 * Splits a multipart/form-data body into its parts by field name.
	 */
	private static Map<String, Part> ParseMultipart(String contentType, byte[] body) throws IOException
	{
		Map<String, Part> parts = new HashMap<String, Part>();
		Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);

		if (!boundaryMatcher.find())
			return parts;

		byte[] delimiter = ("\r\n--" + boundaryMatcher.group(1)).getBytes("ISO-8859-1");
		byte[] text = new byte[body.length + 2];
		text[0] = '\r';
		text[1] = '\n';
		System.arraycopy(body, 0, text, 2, body.length);

		int position = IndexOf(text, delimiter, 0);

		while (position >= 0)
		{
			int partStart = position + delimiter.length;

			// "--" after the delimiter closes the body.
			if ((partStart + 2 <= text.length) && (text[partStart] == '-') && (text[partStart + 1] == '-'))
				break;

			int headersStart = partStart + 2;
			int next = IndexOf(text, delimiter, headersStart);
			int headersEnd = IndexOf(text, "\r\n\r\n".getBytes("ISO-8859-1"), headersStart);

			if ((next < 0) || (headersEnd < 0) || (headersEnd > next))
				break;

			String headers = new String(text, headersStart, headersEnd - headersStart, "UTF-8");
			Matcher name = Pattern.compile("(?i)content-disposition:.*?[; ]name=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);

			if (name.find())
			{
				Part part = new Part();
				part.fileName = fileName.find() ? fileName.group(1) : null;
				part.data = new byte[next - (headersEnd + 4)];
				System.arraycopy(text, headersEnd + 4, part.data, 0, part.data.length);
				parts.put(name.group(1), part);
			}

			position = next;
		}

		return parts;
	}

	private static int IndexOf(byte[] data, byte[] pattern, int from)
	{
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			int j = 0;

			while ((j < pattern.length) && (data[i + j] == pattern[j]))
				j++;

			if (j == pattern.length)
				return i;
		}

		return -1;
	}

	/**
	 * Arguments: the port, then one or more user:password accounts. Runs until stopped.
	 */
	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("Usage: ArcGisServer <port> <user:password> [<user:password> ...]");
			System.exit(2);
		}

		String[] accounts = new String[args.length - 1];
		System.arraycopy(args, 1, accounts, 0, accounts.length);

		ArcGisServer server = new ArcGisServer(Integer.parseInt(args[0]), accounts);
		server.start();
		System.out.println("ArcGIS stand-in listening on http://127.0.0.1:" + server.getPort()
						+ " (run the app with -Darcgis.url=http://127.0.0.1:" + server.getPort() + ")");
	}
}
