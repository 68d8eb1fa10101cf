/*
 * Uploads local files to Amazon S3 through one shared static client. Connect builds the client
 * from a key pair on its first call, and Disconnect drops it. UploadFile copies the source to a
 * sibling file, sends that copy from a new background thread and deletes it once the put succeeds,
 * so the original can change while the upload runs.
 */
package com.nordemex.myhorse.MfAWS;

import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MfAWS
{
	private static AmazonS3Client s3Client;

	public static boolean Connect(final String accessKey, final String secretKey)
	{
		// Until Disconnect, later calls return true and keep the client with its keys.
		if( s3Client != null )
			return true;
		
		BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials( accessKey, secretKey );
		s3Client = new AmazonS3Client( basicAWSCredentials );
		return true;
	}

	public static boolean Disconnect()
	{
		// The next Connect creates a client with its own keys; uploads already started keep theirs.
		s3Client = null;
		return true;
	}
	
	/**
	 * True means only that the copy finished and the thread started; upload errors are just
	 * logged. It returns false when the copy throws, for example when the source is missing.
	 */
	public static boolean UploadFile( final String bucketName, final String sourcePath, final String destinationPath )
	{
		try
		{
			File sourceFile = new File(sourcePath);
			// The suffix is appended directly: "/data/save.dat" becomes "/data/save.dattemp".
			final File tempFile = new File( sourcePath + "temp");
			
			FileInputStream inStream = null;
		    FileOutputStream outStream = null;

		    // Copy the source into a temporary file which is uploaded and then deleted
		    try
		    {
		        inStream = new FileInputStream( sourceFile );
		        outStream = new FileOutputStream( tempFile );
		        byte[] buffer = new byte[4096];
		        int length;
		        // Copies in 4096-byte chunks until read returns -1 at end of file.
		        while ((length = inStream.read(buffer)) != -1)
		        {
		            outStream.write(buffer, 0, length);
		        }
		    }
		    finally
		    {
		        // Each stream is closed on its own, with close errors swallowed, so a failed close
		        // can't skip the other.
		        if (inStream != null)
		        {
		            try
		            {
		                inStream.close();
		            }
		            catch(IOException e) {}
		        }
		        if (outStream != null)
		        {
		            try
		            {
		                outStream.close();
		            }
		            catch (IOException e) {}
		        }
		    }
		    // Captured now, so a Disconnect during the upload does not change the client this
		    // upload uses.
		    final AmazonS3Client client = s3Client;
		    Runnable uploadRunnable = new Runnable()
		    {
		    	@Override
		    	public void run()
		    	{
		    		try
					{
		    			PutObjectRequest putObjectRequest = new PutObjectRequest( bucketName, destinationPath, tempFile);
						client.putObject(putObjectRequest);
						// Runs only after a successful put; a failed put leaves the copy on disk.
						tempFile.delete();
					}
					catch (Exception exI)
					{
						Log.e("[MF_LOG_JAVA]", "MfAws Error: " + exI.getMessage());
					}
		    	}
		    };
		    
		    Thread uploadThread = new Thread( uploadRunnable );
		    uploadThread.start();
			
			return true;
		}
		catch (Exception exc) 
		{
			return false;
		}
	}
}
