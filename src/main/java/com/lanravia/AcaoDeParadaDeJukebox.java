/*
 * Argument-free callback contract whose single method, acao, returns nothing.
 */
package com.lanravia;

public interface AcaoDeParadaDeJukebox {
    void acao();
}
