/*
 * Command-line demo that gets a bucket for a settings path, profile and bucket name, creates it if
 * absent, uploads each later argument under a files/ folder key, lists keys, then reads and
 * deletes the first upload and lists again.
 */
import java.io.File;

import oz.aws.CloudEnvironment;
import oz.aws.OZS3Bucket;

public class Example
{
	public static void main(String[] args) throws Exception
	{
		OZS3Bucket bucket = CloudEnvironment.getInstance(args[0], args[1]).getS3Bucket(args[2]);
		if(!bucket.getClient().doesBucketExistV2(args[2]))
		{
			bucket.getClient().createBucket(args[2]);
		}
		bucket.putObject("files", null);
		for(int i = 3; i < args.length; i++)
		{
			bucket.putObject("files/"+new File(args[i]).getName(), new File(args[i]));
		}
		list(bucket);
		// Needs at least one file argument, since args[3] names the first upload.
		String first = "files/"+new File(args[3]).getName();
		System.out.println("read "+first+": "+bucket.getObjectStream(first).readAllBytes().length+" bytes");
		bucket.deleteObject(first);
		list(bucket);
	}

	static void list(OZS3Bucket bucket)
	{
		bucket.getClient().listObjects(bucket.getListRequest()).getObjectSummaries().forEach(s -> System.out.println(s.getKey()+" "+s.getSize()));
	}
}
