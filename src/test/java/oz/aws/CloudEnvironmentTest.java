/*
 * Tests run CloudEnvironment against an in-memory S3Proxy that accepts only the key pair
 * id/secret. The class setup writes a settings folder whose properties point the endpoint at the
 * proxy's port, then creates one bucket that all tests share. The tests cover instance caching per
 * path and profile, path resolution from a servlet request, the region default, put/read/delete of
 * objects, folder keys and rejection of a wrong secret.
 */
package oz.aws;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudEnvironmentTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String path;
	static OZS3Bucket bucket;

	/**
	 * Profile a matches the proxy's secret and profile b does not; a null properties argument
	 * leaves ozcloudenv.properties absent, which the missing-properties test relies on.
	 */
	static String settings(File dir, String properties) throws IOException
	{
		new File(dir, ".aws").mkdir();
		Files.writeString(dir.toPath().resolve(".aws/credentials"), "[a]\naws_access_key_id=id\naws_secret_access_key=secret\n[b]\naws_access_key_id=id\naws_secret_access_key=x\n");
		if(properties!=null)
		{
			Files.writeString(dir.toPath().resolve("ozcloudenv.properties"), properties);
		}
		return dir.getPath();
	}

	@BeforeClass
	public static void startS3() throws Exception
	{
		// Port 0 lets the system pick a free port, so the settings file can only be written after
		// start, once getPort is known.
		S3Proxy proxy = S3Proxy.builder().blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore())
			.endpoint(URI.create("http://127.0.0.1:0")).awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "id", "secret").build();
		proxy.start();
		path = settings(tmp.newFolder("WEB-INF"), "amazon.s3.endpoint=http://127.0.0.1:"+proxy.getPort());
		bucket = CloudEnvironment.getInstance(path, "a").getS3Bucket("bucket");
		bucket.getClient().createBucket("bucket");
	}

	@Test
	public void keepsOneInstancePerPathAndProfile() throws Exception
	{
		CloudEnvironment a = CloudEnvironment.getInstance(path, "a");
		assertSame(a, CloudEnvironment.getInstance(path, "a"));
		assertNotSame(a, CloudEnvironment.getInstance(path, "b"));
	}

	@Test
	public void requestUsesWebInf() throws Exception
	{
		HttpServletRequest request = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
		// Deep stubs allow the chained session and context calls to be stubbed; returning the
		// temporary root must resolve to its WEB-INF folder, the same cached instance as path with
		// a trailing slash.
		when(request.getSession().getServletContext().getRealPath("/")).thenReturn(tmp.getRoot()+"/");
		assertSame(CloudEnvironment.getInstance(path+"/", "a"), CloudEnvironment.getInstance(request, "a"));
	}

	@Test
	public void missingPropertiesThrows() throws Exception
	{
		String dir = settings(tmp.newFolder(), null);
		IOException ex = assertThrows(IOException.class, () -> CloudEnvironment.getInstance(dir, "a"));
		// The message shows dir followed by a slash, so the path gets a trailing slash before
		// lookup.
		assertEquals("[except] can not access file : "+dir+"/", ex.getMessage());
	}

	@Test
	public void regionFromPropertiesOrDefault() throws Exception
	{
		assertEquals("ap-northeast-1", region("amazon.region=ap-northeast-1"));
		// An empty string still creates the properties file, so loading succeeds and only the
		// region falls back to us-west-2.
		assertEquals("us-west-2", region(""));
	}

	String region(String properties) throws IOException
	{
		// A fresh folder per call keeps the instance cache from returning an earlier environment.
		return CloudEnvironment.getInstance(settings(tmp.newFolder(), properties), "a").getS3Client().getRegionName();
	}

	List<String> keys(String prefix)
	{
		return bucket.getClient().listObjects(bucket.getListRequest().withPrefix(prefix)).getObjectSummaries().stream().map(S3ObjectSummary::getKey).toList();
	}

	@Test
	public void putsReadsAndDeletesFile() throws Exception
	{
		File file = tmp.newFile();
		Files.writeString(file.toPath(), "hello");
		bucket.putObject("file", file);
		assertEquals("hello", new String(bucket.getObjectStream("file").readAllBytes()));
		bucket.deleteObject("file");
		assertEquals(List.of(), keys("file"));
	}

	@Test
	public void putsFolderKeysAndListsThem()
	{
		bucket.putObject("dir/a", null);
		bucket.putObject("dir/b/", null);
		// A null file stores a folder key: "dir/a" gains a trailing slash, while "dir/b/" keeps
		// its single one.
		assertEquals(List.of("dir/a/", "dir/b/"), keys("dir/"));
	}

	@Test
	public void refusesUnknownSecret() throws Exception
	{
		OZS3Bucket other = CloudEnvironment.getInstance(path, "b").getS3Bucket("bucket");
		// Profile b signs with secret x rather than secret, so the proxy rejects the request.
		assertThrows(AmazonS3Exception.class, () -> other.deleteObject("x"));
	}
}
