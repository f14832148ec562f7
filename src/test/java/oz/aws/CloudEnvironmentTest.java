package oz.aws;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudEnvironmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String settings(File dir, String properties) throws IOException
	{
		new File(dir, ".aws").mkdir();
		Files.writeString(new File(dir, ".aws/credentials").toPath(), "[a]\naws_access_key_id=id\naws_secret_access_key=secret\n[b]\naws_access_key_id=id\naws_secret_access_key=other\n");
		if(properties!=null)
		{
			Files.writeString(new File(dir, "ozcloudenv.properties").toPath(), properties);
		}
		return dir.getPath();
	}

	@Test
	public void keepsOneInstancePerPathAndProfile() throws IOException
	{
		String path = settings(tmp.getRoot(), "");
		CloudEnvironment a = CloudEnvironment.getInstance(path, "a");
		assertSame(a, CloudEnvironment.getInstance(path, "a"));
		assertNotSame(a, CloudEnvironment.getInstance(path, "b"));
	}

	@Test
	public void requestUsesWebInf() throws IOException
	{
		settings(tmp.newFolder("WEB-INF"), "");
		HttpServletRequest request = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
		when(request.getSession().getServletContext().getRealPath("/")).thenReturn(tmp.getRoot()+"/");
		assertSame(CloudEnvironment.getInstance(tmp.getRoot()+"/WEB-INF/", "a"), CloudEnvironment.getInstance(request, "a"));
	}

	@Test
	public void missingPropertiesThrows() throws IOException
	{
		String path = settings(tmp.getRoot(), null);
		IOException ex = assertThrows(IOException.class, () -> CloudEnvironment.getInstance(path, "a"));
		assertEquals("[except] can not access file : "+path+"/", ex.getMessage());
	}

	@Test
	public void regionFromPropertiesOrDefault() throws IOException
	{
		assertEquals("ap-northeast-1", region("amazon.region=ap-northeast-1"));
		assertEquals("us-west-2", region(""));
	}

	String region(String properties) throws IOException
	{
		return CloudEnvironment.getInstance(settings(tmp.newFolder(), properties), "a").getS3Client().getRegionName();
	}
}
