/*
 * Callback pair: one method to confirm a prompt, one to cancel it.
 */
package com.lanravia;

public interface AcaoExibirConfirmar {
    void confirmar();

    void cancelar();
}
