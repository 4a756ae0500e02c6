/*
 * GPSUtil.obterLocalizacao calls this at most once, with the position in degrees.
 */
package com.lanravia;

public interface RespostaGPS {
	void resposta(double latitude, double longitude);
}
