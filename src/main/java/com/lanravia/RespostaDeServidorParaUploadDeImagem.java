/*
 * Overrides only corpo, so sending, retries and reply routing stay those of the parent class. The
 * JPEG is encoded again on every try, on the request thread.
 */
package com.lanravia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Sends the same parameter text plus the bitmap as JPEG, in one more pair |imagem=base64|, with
 * the replies and error handling of RespostaDeServidorParaTexto.
 */
public class RespostaDeServidorParaUploadDeImagem extends RespostaDeServidorParaTexto {

	private final Bitmap imagem;

	public RespostaDeServidorParaUploadDeImagem(Bitmap imagem, Activity activity) {
		super(activity);
		this.imagem = imagem;
	}

	@Override
	protected byte[] corpo(String parametros) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Quality 90. NO_WRAP keeps line breaks out of the Base64 text.
		imagem.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// With parametros "|a=1|" the body becomes "|a=1|imagem=<base64>|". The Base64 alphabet
		// has no "|", so the separator stays unambiguous.
		return super.corpo(parametros + "imagem=" + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) + "|");
	}
}
