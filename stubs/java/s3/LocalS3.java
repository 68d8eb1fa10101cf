// Stands in for Amazon S3, which can't be had here: an HTTPS server on 127.0.0.1:443 that keeps each object a PUT
// sends, under "bucket/key", and answers as S3 does: a put with 200 and the ETag (hex MD5 of the body) that the SDK
// checks, a HEAD of a bucket (the SDK's region lookup) with 200 and x-amz-bucket-region. The build's hosts file
// (jdk.net.hosts.file) points the bucket hosts here; its key store, also the JVM's trust store, holds the key.
// Test hooks: start() (once per JVM; call it where the client's TLS providers are in place), objects and, under the
// same names, the Authorization header each put was signed with (it names the access key).
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalS3
{
	public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	public static final Map<String, String> signedBy = new ConcurrentHashMap<>();
	private static HttpsServer server;

	public static void start() throws Exception
	{
		if (server != null)
			return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", LocalS3::handle);
		server.start();
	}

	private static void handle(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		if (ex.getRequestMethod().equals("PUT"))
		{
			// The SDK names the bucket in the host: <bucket>.s3.amazonaws.com/<key>
			String host = ex.getRequestHeaders().getFirst("Host");
			String name = host.substring(0, host.indexOf(".s3")) + ex.getRequestURI().getPath();
			objects.put(name, body);
			signedBy.put(name, ex.getRequestHeaders().getFirst("Authorization"));
			try
			{
				BigInteger md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(body));
				ex.getResponseHeaders().set("ETag", String.format("\"%032x\"", md5));
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
		}
		else
			ex.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
		ex.sendResponseHeaders(200, -1);
		ex.close();
	}
}
