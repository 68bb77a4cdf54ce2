package com.kinvey.java.core;

/**
 * Stand-in for the Kinvey client library: the upload progress handed to progressChanged.
 */
public class MediaHttpUploader {
}
