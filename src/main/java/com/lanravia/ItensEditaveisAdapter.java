/*
 * Extends the JSON list adapter so each row has a delete control. A row shows the item's title
 * field, plus the subtitle field when one was configured. Tapping delete asks for confirmation and
 * then hands that row's JSON object to the delete action. An empty array yields one "Nenhum
 * Registro" row, because the base getCount reports 1 for an empty array.
 */
package com.lanravia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItensEditaveisAdapter extends JSONArrayAdapter {
	private Activity activity;
	private AcaoDeItemEditavel acaoEditar;
	private AcaoDeItemEditavel acaoExcluir;
	public ItensEditaveisAdapter(Activity activity, String exibirTitulo, AcaoDeItemEditavel acaoEditar, AcaoDeItemEditavel acaoExcluir) {
		// A null subtitle key selects the single-line row layout.
		this(activity, exibirTitulo, null, acaoEditar, acaoExcluir);
	}

	public ItensEditaveisAdapter(Activity activity, String exibirTitulo, String exibirSubtitulo, AcaoDeItemEditavel acaoEditar, AcaoDeItemEditavel acaoExcluir) {
		// The base empty text is passed, but this getView writes its own empty message instead.
		super(activity, exibirTitulo, exibirSubtitulo, "Nenhuma Música");
		this.activity = activity;
		this.acaoEditar = acaoEditar;
		this.acaoExcluir= acaoExcluir;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		// For a null array, convertView is returned unchanged.
		final JSONArray itens = getItens();
		
		if (itens != null) {
			final LayoutInflater inflater = this.getLayoutInflater();
			if (itens.length() == 0) {
				vi = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				((TextView)vi.findViewById(android.R.id.text1)).setText("Nenhum Registro");
			} else {
				if (this.getExibirSubtitulo() == null) {
					// A new row is inflated on every call, so convertView is never reused.
					vi = inflater.inflate(R.layout.item_editavel, parent, false);
				} else {
					vi = inflater.inflate(R.layout.item_editavel_com_subtitulo, parent, false);
				}
				try {
					// final so the click handler captures this row's object rather than the
					// position.
					final JSONObject item = itens.getJSONObject(position);
					if (this.getExibirSubtitulo() != null) {
						((TextView)vi.findViewById(R.id.titulo)).setText(item.getString(this.getExibirTitulo()));
						((TextView)vi.findViewById(R.id.subTitulo)).setText(item.getString(this.getExibirSubtitulo()));
					} else {
						((TextView)vi.findViewById(R.id.titulo)).setText(item.getString(this.getExibirTitulo()));
					}
					
					vi.findViewById(R.id.excluirItemEditavel).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							AlertUtil.exibirConfirmar(activity, "Tem certeza?", new AcaoExibirConfirmar(){
								@Override
								public void confirmar() {
									// Delete runs only after the user confirms, and cancelling
									// does nothing.
									acaoExcluir.acao(item);
								}
								@Override
								public void cancelar() {
								}
							});
						}
					});
				} catch(Exception e) {
					
				}
			}
			
		}
		return vi;
	}
}
