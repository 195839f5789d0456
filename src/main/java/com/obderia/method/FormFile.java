/*
 * Describes one upload part without changing it: the bytes plus the field name, file name and
 * content type that HttpFormUtil writes in that part's headers. The array is stored as given, not
 * copied.
 */
package com.obderia.method;

/**
 * 上传的文件 (HttpFormUtil.post 的文件部分)
 */
public class FormFile {
	/** 文件名 */
	private String filname;
	/** 文件数据 */
	private byte[] data;
	/** 表单字段名称 */
	private String formname;
	/** 内容类型 */
	private String contentType;

	public FormFile(String filname, byte[] data, String formname, String contentType) {
		this.filname = filname;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFilname() {
		return filname;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormname() {
		return formname;
	}

	public String getContentType() {
		return contentType;
	}
}
