/*
 * Callback contract that receives a single item as a JSON object.
 */
package com.lanravia;

import org.json.JSONObject;

public interface AcaoDeItemEditavel {
	void acao(JSONObject item);
}
