/*
 * Ways a song list can be ordered: by most requested, by song, or by artist.
 */
package com.lanravia;

public enum TipoDeOrdenacaoDeMusicas {
	MAIS_PEDIDAS,
	MUSICA,
	ARTISTA
}
