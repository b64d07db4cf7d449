/*
 * Sets the keys through IS3Wrapper, uploads a file under its own name and the bytes of "hello",
 * then downloads that file, printing each boolean result; the download depends on the first upload
 * having succeeded.
 */
package com.sybenex.network;

import java.io.File;

/**
 * Uploads a file and some bytes through IS3Wrapper, then downloads the file back into target/.
 * Arguments: bucket accessKey secretKey file. Run it against the stand-in as README.md shows.
 */
public class S3HelperExample {

	public static void main(String[] args) {
		S3Helper helper = new S3Helper();
		helper.setProtocol("http");
		IS3Wrapper wrapper = helper;
		wrapper.setKeys(args[0], args[1], args[2]);

		File file = new File(args[3]);
		// Example: args[3] a/b.txt gives target/b.txt.downloaded.
		File dest = new File("target", file.getName() + ".downloaded");
		System.out.println("uploadFile " + file.getName() + ": "
				+ wrapper.uploadFile(file.getName(), file));
		System.out.println("uploadData hello.txt: "
				+ wrapper.uploadData("hello.txt", "hello".getBytes()));
		System.out.println("downloadFile " + file.getName() + " to " + dest + ": "
				+ wrapper.downloadFile(file.getName(), dest));
	}
}
