/*
 * Enumerates four last-known jukebox states, from PARADO to EM_PAUSA.
 */
package com.lanravia;

public enum UltimoEstadoJukebox {
    PARADO,
    AGUARDANDO_SERVIDOR,
    TOCANDO,
    EM_PAUSA
}
