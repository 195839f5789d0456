/*
 * Plain holder grouping ImageItem entries under a bucket name, with a count.
 */
package com.obderia.my.mooddiary;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public List<ImageItem> imageList;
	public String bucketName;
}
