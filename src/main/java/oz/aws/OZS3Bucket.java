/*
 * Binds an S3 client to one bucket name so callers pass only keys to read, stream, upload or
 * delete objects, or start a list request. Instances are created within the package, as by
 * CloudEnvironment.getS3Bucket.
 */
package oz.aws;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class OZS3Bucket
{
	private final AmazonS3 client; 
	private final String bucketName; 
	
	OZS3Bucket(AmazonS3 client, String bucketName)
	{
		this.client = client; 
		this.bucketName = bucketName; 
	}
	
	public AmazonS3 getClient()
	{
		return client; 
	}
	public String getBucketName()
	{
		return bucketName; 
	}
	
	public S3Object getObject(String key)
	{
		return client.getObject(new GetObjectRequest(bucketName, key)); 
	}
	public InputStream getObjectStream(String key)
	{
		// The caller must close this stream to release the underlying connection.
		return getObject(key).getObjectContent(); 
	}
	
	public void putObject(String key, File file)
	{
		// A null file instead creates a folder marker: an empty object whose key ends with "/", so
		// "img" becomes "img/".
		if(file!=null)
		{
			client.putObject(new PutObjectRequest(bucketName, key, file));
		}
		else
		{
			String dirKey = key; 
			if(!dirKey.endsWith("/"))
			{
				dirKey += "/"; 
			}
			
			ObjectMetadata dummy = new ObjectMetadata();
			// Declaring the length up front tells the SDK the size of the empty stream.
			dummy.setContentLength(0);
			client.putObject(new PutObjectRequest(bucketName, dirKey, new ByteArrayInputStream(new byte[0]), dummy));			
		}
	}
	
	public void deleteObject(String key)
	{
		client.deleteObject(bucketName, key);
	}
	
	public ListObjectsRequest getListRequest()
	{
		// Only the bucket is preset; the caller adds a prefix or delimiter and sends the request
		// through getClient().
		return new ListObjectsRequest().withBucketName(bucketName);
	}
}
