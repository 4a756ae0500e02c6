/*
 * Every query returns the static colunas and linhas and ignores the Uri, projection, selection and
 * order. Because both fields are static, the rows outlive any single provider instance; whoever
 * fills them decides when they are replaced.
 */
package com.lanravia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store in a test: every query answers with the rows the test put here, so the
 * gallery pick and the device's songs resolve to files the test made.
 */
public class MidiaDoAparelho extends ContentProvider {

	static String[] colunas;
	static final List<Object[]> linhas = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// colunas must be set before a query, and each row must have as many values as colunas has
		// names, or addRow throws.
		MatrixCursor cursor = new MatrixCursor(colunas);
		for (Object[] linha : linhas) {
			cursor.addRow(linha);
		}
		return cursor;
	}

	/** The scan of the file that a camera's intent writes to answers with that file's Uri. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// The method name and extras are ignored: arg is always read as a file path.
		Bundle achado = new Bundle();
		achado.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return achado;
	}

	/**
	 * The type is unknown and the write operations change nothing.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
