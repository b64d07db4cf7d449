/*
 * Implements the S3 wrapper on the AWS SDK client: setKeys stores the bucket and credentials, the
 * setters tune client settings, and each transfer runs on a new thread that the caller joins, so
 * every public transfer blocks until it finishes. The client is built lazily by initializeS3 on
 * the first transfer and then reused, so credentials and client settings only take effect when set
 * before that first transfer, while bucketName is read on every call. File transfers go through
 * runner with the upload or download IHandler; uploadData streams a byte array instead. SDK
 * failures are caught and reported as a false return.
 */
package com.sybenex.network;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class S3Helper implements IS3Wrapper {

	private String bucketName;
	private String accessKey;
	private String secretKey;
	/**
	 * Puts the file under key in the bucket current at call time; returns true only when putObject
	 * yields a result, and false when the SDK throws AmazonClientException.
	 */
	private IHandler uploader = new IHandler() {
		public boolean handler(S3Helper wrapper, String key, File file) {
			boolean result = false;
			PutObjectResult putResult = null;
			try {
				putResult = wrapper.s3.putObject(new PutObjectRequest(
						bucketName, key, file));
				if (putResult != null) {
					result = true;
				}
			} catch (AmazonClientException e) {
			}
			return result;
		}
	};
	/**
	 * getObject writes the object's content into file and returns its metadata; a non-null
	 * metadata counts as success.
	 */
	private IHandler downloader = new IHandler() {
		public boolean handler(S3Helper wrapper, String key, File file) {
			boolean result = false;
			ObjectMetadata metadata = null;
			try {
				metadata = wrapper.s3.getObject(new GetObjectRequest(
						bucketName, key), file);
				if (metadata != null) {
					result = true;
				}
			} catch (AmazonClientException e) {
			}
			return result;
		}
	};

	/**
	 * Created once by initializeS3 and then shared by every transfer thread of this instance.
	 */
	private AmazonS3 s3 = null;
	private int connectionTimeout = 10000;
	private int socketTimeout = 10000;
	private int maxErrorRetry = 3;
	private int maxConnection = 5;
	private Protocol protocol = Protocol.HTTPS;
	private Regions region = Regions.US_WEST_2;
	private boolean enabledAccelerateMode = true;

	private final String _TAG = "S3Helper";

	public void setKeys(String bucketName, String accessKey, String secretKey) {
		this.bucketName = bucketName;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public boolean downloadFile(String key, File dest) {
		return runner(downloader, key, dest);
	}

	public boolean uploadFile(String key, File file) {
		return runner(uploader, key, file);
	}

	public boolean uploadData(String key, byte[] data) {
		// result is written on the worker thread and read by the caller only after join, which
		// makes the written value visible to the caller.
		class UploadThread implements Runnable {
			private ByteArrayInputStream bis = null;
			private String key = null;
			private boolean result = false;

			UploadThread(ByteArrayInputStream data, String key) {
				this.bis = data;
				this.key = key;
			}

			public boolean getResult() {
				return result;
			}

			public void run() {
				ObjectMetadata meta = new ObjectMetadata();
				PutObjectResult ret = null;

				try {
					if (initializeS3()) {
						// On a fresh ByteArrayInputStream, available() equals the array length, so
						// a 1024-byte array gives a content length of 1024 and the SDK gets the
						// size up front.
						meta.setContentLength(bis.available());
						ret = s3.putObject(bucketName, key, bis, meta);
						if (ret != null) {
							result = true;
						}
					}
				} catch (AmazonClientException e) {
					result = false;
				}
			}
		}

		final ByteArrayInputStream bis = new ByteArrayInputStream(data);
		final UploadThread runner = new UploadThread(bis, key);
		final Thread thread = new Thread(runner);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}

		return runner.getResult();
	}

	private boolean runner(IHandler iHandler, String key, File file) {
		class RunnerThread implements Runnable {

			private S3Helper wrapper;
			private IHandler iHandler;
			private File file;
			private String key;
			private boolean result;

			RunnerThread(S3Helper wrapper, IHandler iHandler, File file,
					String key) {
				this.wrapper = wrapper;
				this.iHandler = iHandler;
				this.file = file;
				this.key = key;
			}

			public void run() {
				try {
					// The && short-circuits, so the handler only runs once the client exists;
					// catching Exception also turns runtime errors from the handler into false.
					result = wrapper.initializeS3()
							&& iHandler.handler(wrapper, key, file);
				} catch (Exception e) {
					result = false;
				}
			}

			public boolean getResult() {
				return this.result;
			}
		}

		final RunnerThread runner = new RunnerThread(this, iHandler, file, key);
		final Thread newThread = new Thread(runner);
		newThread.start();

		try {
			newThread.join();
		} catch (InterruptedException e) {
		}

		return runner.getResult();
	}

	/**
	 * Builds properties text with secretKey and accessKey lines, the two keys
	 * PropertiesCredentials reads, so the credentials come from setKeys rather than a file.
	 */
	private InputStream createAWSProperties() {
		ByteArrayOutputStream wCredentialProperties = new ByteArrayOutputStream(512);
		try {
			wCredentialProperties.write(("secretKey=" + secretKey + "\r\n")
					.getBytes());
			wCredentialProperties.write(("accessKey=" + accessKey + "\r\n")
					.getBytes());
		} catch (IOException e) {
		}
		return new ByteArrayInputStream(wCredentialProperties.toByteArray());
	}

	private boolean initializeS3() {
		// Only the first call builds the client; later calls return true without rereading the key
		// or configuration fields.
		if (s3 == null) {
			AWSCredentials credential = null;
			try {
				credential = new PropertiesCredentials(createAWSProperties());
			} catch (IOException e) {
				return false;
			}
			ClientConfiguration config = new ClientConfiguration();
			config.setConnectionTimeout(connectionTimeout);
			config.setSocketTimeout(socketTimeout);
			config.setMaxErrorRetry(maxErrorRetry);
			config.setMaxConnections(maxConnection);
			config.setProtocol(protocol);

			s3 = new AmazonS3Client(credential, config);
			s3.setRegion(Region.getRegion(region));

			// Transfer acceleration routes requests to the accelerate endpoint, which the bucket
			// must have enabled for transfers to succeed.
			if (enabledAccelerateMode) {
				s3.setS3ClientOptions(S3ClientOptions.builder()
						.setAccelerateModeEnabled(true).build());
			}
		}
		return true;
	}

	/**
	 * Lets runner share its thread and initialization logic between the upload and download
	 * handlers.
	 */
	private interface IHandler {
		boolean handler(S3Helper wrapper, String key, File file);
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setMaxErrorRetry(int maxErrorRetry) {
		this.maxErrorRetry = maxErrorRetry;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	/**
	 * Picks the Protocol whose toString equals the argument exactly; a name matching none leaves
	 * the current protocol unchanged.
	 */
	public void setProtocol(String protocol) {
		for (Protocol it : Protocol.values()) {
			if (protocol.compareTo(it.toString()) == 0) {
				this.protocol = it;
			}
		}
	}

	/**
	 * Regions.fromName maps a region name such as "us-west-2" to its constant and throws
	 * IllegalArgumentException for an unknown name.
	 */
	public void setRegion(String region) {
		this.region = Regions.fromName(region);
	}

	public void enableAccelerateMode(boolean enable) {
		this.enabledAccelerateMode = enable;
	}
}
