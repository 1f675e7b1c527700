/*
 * Uploads a local file to an S3 bucket through one shared client that is built on first use. The
 * client's requests carry a signature supplied by the caller instead of one computed from
 * credentials. Each upload stores its signature and time on the client and sends the put while
 * holding the client's lock, so concurrent uploads cannot mix their signatures. A file that cannot
 * be opened, or a put that throws, is reported as false instead of raising an exception.
 */
package com.evrinex.autocadws.platform.appservices.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class AndroidS3Services {
    private static ProxySignedAmazonS3Client _s3 = null;

    /**
     * The client is built only once, so later calls keep the first access key and retry count even
     * if they pass different ones. Synchronized, so two first uploads share one client.
     */
    private static synchronized void ensureS3Instance(String s3AwsAccessKey,
            int importMaxRetries) {
        if (_s3 == null) {
            ClientConfiguration config = new ClientConfiguration();
            config.setProtocol(Protocol.HTTPS);
            config.setMaxErrorRetry(importMaxRetries);
            _s3 = new ProxySignedAmazonS3Client(s3AwsAccessKey, config);
        }
    }

    public static boolean uploadFileToS3(String localFilePath,
            String bucketName, String saveTo, String s3AwsAccessKey,
            String time, String signature, int importMaxRetries) {
        ensureS3Instance(s3AwsAccessKey, importMaxRetries);

        // The signature is kept on the shared client and read back when the request is signed, so
        // setting it and sending must happen under one lock.
        synchronized (_s3) {
            _s3.setSignature(signature, time);

            File localFile = new File(localFilePath);

            ObjectMetadata meta = new ObjectMetadata();
            // The length comes from the file on disk; File.length gives 0 for a missing file, and
            // the open below then fails and returns false.
            meta.setContentLength(localFile.length());

            FileInputStream localFileStream;
            try {
                localFileStream = new FileInputStream(localFile);
            } catch (FileNotFoundException e) {
                return false;
            }

            PutObjectRequest poRequest = new PutObjectRequest(bucketName,
                    saveTo, localFileStream, meta);
            try {
                _s3.putObject(poRequest);
            } catch (Exception e) {
                // Any exception from the put becomes false, including one raised after the retries
                // configured when the client was built.
                return false;
            }
        }

        return true;
    }
}
