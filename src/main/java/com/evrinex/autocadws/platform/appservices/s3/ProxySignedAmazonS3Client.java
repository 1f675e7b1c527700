/*
 * An S3 client that replaces normal request signing with a fixed set of headers built from an
 * access key, plus a signature and date set beforehand through setSignature. The base client gets
 * empty credentials, so all authentication comes from these supplied values.
 */
package com.evrinex.autocadws.platform.appservices.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.AmazonS3Client;

public class ProxySignedAmazonS3Client extends AmazonS3Client {
    private String _signature = "";
    private String _signatureTime = "";
    private String _s3AwsAccessKey = "";

    public ProxySignedAmazonS3Client(String s3AwsAccessKey,
            ClientConfiguration config) {
        super(new BasicAWSCredentials("", ""), config);
        _s3AwsAccessKey = s3AwsAccessKey;
    }

    public void setSignature(final String signature, final String signatureTime) {
        _signature = signature;
        _signatureTime = signatureTime;
    }

    @Override
    protected void signRequest(final Request request,
            final HttpMethodName methodName, final String bucketName,
            final String key) {
        // With the headers cleared, only these four are sent, and every upload is labelled
        // image/jpeg. S3 header signing checks the signature against the content type, date and
        // ACL, so the signature must have been computed over exactly these values.
        request.setResourcePath(key);
        request.getHeaders().clear();

        request.addHeader("Content-Type", "image/jpeg");
        request.addHeader("Date", _signatureTime);
        request.addHeader("x-amz-acl", "authenticated-read");
        // Uses the form AWS accessKey:signature.
        request.addHeader("Authorization", "AWS " + _s3AwsAccessKey + ":"
                + _signature);
    }
}
