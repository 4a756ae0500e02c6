/*
 * Argument-free hooks for each stage of a playback routine: current song fetched, started,
 * finished or failed, random song ended, stopped, and requests notified.
 */
package com.lanravia;

public interface AcoesRotinaDeExecucaoDeMusicasParaJukebox {
    void aoTentarObterMusicaNaVez();

    void aoComecarATocarMusicaNaVez();

    void aoTerminarDeTocarMusicaNaVez();

    void aoNaoConseguirTocarMusicaNaVez();

    void aoTerminarDeTocarMusicaAleatoria();

    void aoConseguirParar();

    void aoTentarNotificarQuePedidosForamAtendidos();
}
