/*
 * Adds no behaviour of its own: doAction only runs the base FileManipulation action for the given
 * file and path.
 */
package com.elnebex.android.client.file;

import android.content.Context;

import com.elnebex.android.client.data.AbstractFileItemInfo;

public class StoreFile extends FileManipulation {

	
	public StoreFile(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {
		super(context, fileInfo, localFilePath);
	}
	
	@Override
	public void doAction() {
		super.doAction();
	}

}
