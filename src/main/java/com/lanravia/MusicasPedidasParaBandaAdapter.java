/*
 * Renders the requested songs from a JSON array, one row per object. Row titles and subtitles are
 * read from the keys passed to the constructor. Each row has a button that hands its JSON object
 * to acaoMarcarComoTocada, which decides what happens next.
 */
package com.lanravia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicasPedidasParaBandaAdapter extends JSONArrayAdapter {

	public AcaoMusicaTocada acaoMarcarComoTocada;

	public MusicasPedidasParaBandaAdapter(Activity a, String exibirComoTitulo, String exibirComoSubTitulo, AcaoMusicaTocada marcarComoTocada) {
		super(a, exibirComoTitulo, exibirComoSubTitulo, "Nenhuma Música");
		this.acaoMarcarComoTocada = marcarComoTocada;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		JSONArray itens = getItens();

		// Before any array is set, the passed-in convertView is returned unchanged.
		if (itens == null) {
			return view;
		} else {
			LayoutInflater inflater = getLayoutInflater();

			// An empty array shows the "Nenhuma Música" placeholder row.
			if (itens.length() == 0) {
				View inflate = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
				((TextView) inflate.findViewById(android.R.id.text1)).setText("Nenhuma Música");

				return inflate;
			} else {
				View inflate = inflater.inflate(R.layout.item_musica_pedida_para_banda, viewGroup, false);

				try {
					// If the object or a key is missing, the exception is caught and the row is
					// returned with whatever was set before the failure.
					final JSONObject item = itens.getJSONObject(i);

					((TextView) inflate.findViewById(R.id.titulo)).setText(item.getString(getExibirTitulo()));
					((TextView) inflate.findViewById(R.id.subtitulo)).setText(item.getString(getExibirSubtitulo()));

					final Button botaoAtendida = (Button) inflate.findViewById(R.id.marcarComoTocada);
					botaoAtendida.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// The button is disabled before the action runs so a second tap cannot
							// repeat it. It is also passed to the action, which can update or
							// re-enable it.
							botaoAtendida.setEnabled(false);

							acaoMarcarComoTocada.acao(item, botaoAtendida);
						}
					});
				} catch (Exception e) {
				}

				return inflate;
			}
		}
	}
}
