/*
 * Builds and caches one AWS setup per configuration directory and profile name. Credentials come
 * from .aws/credentials and the region and optional S3 endpoint from ozcloudenv.properties, both
 * in that directory. Callers obtain instances through getInstance, passing either a path or a
 * servlet request whose WEB-INF directory is used. The S3 client is created on the first
 * getS3Client call and shared by every bucket wrapper returned from getS3Bucket.
 */
package oz.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class CloudEnvironment
{
	private static final HashMap<String, CloudEnvironment> env = new HashMap<String, CloudEnvironment>(); 
	
	public static CloudEnvironment getInstance(HttpServletRequest request, String profileName) throws IOException
	{
		String path = request.getSession().getServletContext().getRealPath("/")+"WEB-INF/"; 
		return getInstance(path, profileName);
	}

	public static CloudEnvironment getInstance(String path, String profileName) throws IOException
	{
		// For example, path "/app/WEB-INF/" with profile "dev" gives ":/app/WEB-INF/@dev". The
		// same path without its trailing slash gives a different key, even though the constructor
		// adds the slash.
		String key = ":"+path+"@"+profileName; 
		CloudEnvironment result = env.get(key); 
		if(result==null)
		{
			result = new CloudEnvironment(path, profileName); 
			env.put(key, result); 
		}
		return result; 
	}
	
	private final String configPath;
	private final String profileName;
	private final AWSCredentials credentials;
	private final Properties prop = new Properties(); 
	private final Regions region;
	private CloudEnvironment(String path, String profileName) throws IOException
	{
		// A trailing slash lets the file names below be appended directly.
		if(!path.endsWith("/"))
		{
			path += "/";
		}

		this.configPath=path;
		this.profileName=profileName;
		
		credentials = new ProfileCredentialsProvider(path+".aws/credentials", profileName).getCredentials();
		
		//設定ファイルの読み込み
		try
		{
			prop.load(new FileInputStream(configPath+"ozcloudenv.properties")); 
			Regions r = null; 
			try
			{
				// A missing or unknown amazon.region value makes fromName throw, so DEFAULT_REGION
				// is used.
				r = Regions.fromName(prop.getProperty("amazon.region"));
			}
			catch(Exception ex)
			{
				r = Regions.DEFAULT_REGION;
			}
			this.region = r; 
		}
		catch(IOException ex)
		{
			// The new exception reports only the directory, not the cause.
			throw new IOException("[except] can not access file : "+configPath); 
		}
	}
	
	public String getProfileName()
	{
		return this.profileName;
	}
	
	private AmazonS3 s3client = null; 
	/**
	 * Synchronized so that concurrent first calls build a single client; amazon.s3.endpoint, when
	 * set, replaces the endpoint chosen from the region.
	 */
	public synchronized AmazonS3 getS3Client()
	{
		if(s3client==null)
		{
			s3client = new AmazonS3Client(credentials);
			s3client.setRegion(Region.getRegion(region));
			String endpoint = prop.getProperty("amazon.s3.endpoint");
			if(endpoint!=null)
			{
				s3client.setEndpoint(endpoint);
			}
		}
		return s3client; 
	}
	
	public OZS3Bucket getS3Bucket(String bucketName)
	{
		return new OZS3Bucket(getS3Client(),bucketName); 
	}
}
