/*
 * Starts one S3Proxy for the whole class over an in-memory jclouds blob store, with settings read
 * from stubs/s3proxy.conf, and points the standard http proxy system properties at it. Each test
 * builds a fresh S3Helper through wrapper(), which reads the shared properties, and checks either
 * a byte-exact round trip or that a failure comes back as false.
 */
package com.sybenex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of S3Helper against S3Proxy, started in-process from stubs/s3proxy.conf with an
 * in-memory store.
 */
public class S3HelperTest {

	private static final String BUCKET = "test-bucket";
	/**
	 * Filled once before any test and then read by wrapper() for the identity and credential.
	 */
	private static final Properties properties = new Properties();
	private static S3Proxy s3Proxy;

	/**
	 * A new folder for each test, so every test's "dest" file starts out absent.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		try (InputStream in = new FileInputStream("stubs/s3proxy.conf")) {
			properties.load(in);
		}
		BlobStore blobStore = ContextBuilder.newBuilder("transient")
				.build(BlobStoreContext.class).getBlobStore();
		// Created up front because every wrapper targets BUCKET.
		blobStore.createContainerInLocation(null, BUCKET);
		s3Proxy = S3Proxy.Builder.fromProperties(properties)
				.endpoint(URI.create("http://127.0.0.1:0"))
				.blobStore(blobStore).build();
		s3Proxy.start();
		// Set only after start(), since the real port is unknown until then.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s3Proxy.getPort()));
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		s3Proxy.stop();
	}

	/**
	 * Takes the secret as a parameter so a test can pair the configured identity with a different
	 * secret.
	 */
	private static IS3Wrapper wrapper(String secretKey) {
		S3Helper helper = new S3Helper();
		helper.setProtocol("http");
		IS3Wrapper wrapper = helper;
		wrapper.setKeys(BUCKET, properties.getProperty("s3proxy.identity"), secretKey);
		return wrapper;
	}

	private static IS3Wrapper wrapper() {
		return wrapper(properties.getProperty("s3proxy.credential"));
	}

	@Test
	public void uploadFileThenDownloadFileGivesBackTheSameBytes() throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), "file contents".getBytes());
		File dest = new File(folder.getRoot(), "dest");

		IS3Wrapper wrapper = wrapper();
		assertTrue(wrapper.uploadFile("dir/file.txt", file));
		assertTrue(wrapper.downloadFile("dir/file.txt", dest));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void uploadDataThenDownloadFileGivesBackTheSameBytes() throws Exception {
		// The bytes 0 and 0xff check that binary data comes back unchanged.
		byte[] data = { 0, 1, 2, (byte) 0xff, 'x' };
		File dest = new File(folder.getRoot(), "dest");

		IS3Wrapper wrapper = wrapper();
		assertTrue(wrapper.uploadData("data.bin", data));
		assertTrue(wrapper.downloadFile("data.bin", dest));
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void failuresReturnFalse() throws Exception {
		IS3Wrapper wrapper = wrapper();
		assertFalse("missing key", wrapper.downloadFile("no-such-key",
				new File(folder.getRoot(), "dest")));
		assertFalse("missing local file", wrapper.uploadFile("key",
				new File(folder.getRoot(), "no-such-file")));
		// Only the secret differs from the working setup, so a false here comes from the
		// credentials.
		assertFalse("wrong secret key", wrapper("wrong-secret").uploadData("key", new byte[] { 1 }));
	}

	/**
	 * setRegion must reject an unknown name at once, before any request is made.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void setRegionWithAnUnknownNameThrows() {
		new S3Helper().setRegion("no-such-region");
	}
}
