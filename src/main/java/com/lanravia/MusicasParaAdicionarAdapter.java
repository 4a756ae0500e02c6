/*
 * Lists the audio files in the device's external media store so the user can pick several, with a
 * header row of select-all and deselect-all buttons. The list stays empty until carregarItens
 * runs; it builds one ItemDeMusicaDeJukebox per media row and resets the selection. getView
 * offsets positions by one for the header row. The row checkboxes and header buttons all edit
 * itensSelecionados, and getItensSelecionados hands out that same list rather than a copy.
 */
package com.lanravia;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MusicasParaAdicionarAdapter extends BaseAdapter {

	private Activity activity;

	private LayoutInflater inflater = null;
	/**
	 * Each non-header row view built by getView is recorded here together with its item.
	 */
	private List<ItemDeMusicaView> itensViews = new ArrayList<ItemDeMusicaView>(); 
	/**
	 * Kept in cursor order; the row at list position p shows itens.get(p - 1).
	 */
	private ArrayList<ItemDeMusicaDeJukebox> itens = new ArrayList<ItemDeMusicaDeJukebox>();
	/**
	 * contains and remove on this list rely on the item's equals, so a row's checkbox finds the
	 * exact item it added.
	 */
	private ArrayList<ItemDeMusicaDeJukebox> itensSelecionados = new ArrayList<ItemDeMusicaDeJukebox>();

	public MusicasParaAdicionarAdapter(Activity a) {
		activity = a;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void carregarItens() {
		final String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.IS_MUSIC, };
		// No selection or sort order is passed, so every row of the external audio table comes
		// back in the provider's default order.
		Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

		// Both lists are cleared so reloading drops earlier items and any selection that referred
		// to them.
		itens.clear();
		itensSelecionados.clear();

		while (cursor.moveToNext()) {
			String nome = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

			// An empty or null title falls back to the display name, which is usually the file
			// name, e.g. "track01.mp3".
			if (nome == null || "".equals(nome)) {
				nome = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
			}

			String artista = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

			// An empty artist falls back to the composer. If both are empty, the subtitle stays
			// null or empty.
			if (artista == null || "".equals(artista)) {
				artista = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER));
			}

			ItemDeMusicaDeJukebox item = new ItemDeMusicaDeJukebox();
			item.nome = nome;
			item.artista = artista;
			item.arquivo = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

			itens.add(item);
		}
		cursor.close();

		// Redraws the list so the new rows and the cleared selection show.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// For example, 0 songs gives 1 row (the "Nenhuma Música" placeholder) and 3 songs give 4
		// rows (header plus 3).
		if (itens == null) {
			return 0;
		} else {
			// the first row holds the select/deselect-all buttons
			return itens.size() == 0 ? 1 : itens.size() + 1;
		}
	}

	@Override
	public Object getItem(int position) {
		return itens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The live list is returned, so any later checkbox change is visible to the caller.
	 */
	public ArrayList<ItemDeMusicaDeJukebox> getItensSelecionados() {
		return itensSelecionados;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no songs, the single row shows a placeholder instead of the header.
		if (itens.size() == 0) {
			View inflate = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			((TextView) inflate.findViewById(android.R.id.text1)).setText("Nenhuma Música");

			return inflate;
		}

		// convertView is ignored, so a fresh header is inflated on every call.
		if (position == 0) {
			View inflate = inflater.inflate(R.layout.item_musica_para_adicionar_selecionar_todas, parent, false);

			final Button buttonSelecionarTodas = (Button) inflate.findViewById(R.id.selecionarTodasAdicionarListaDeMusicas);
			buttonSelecionarTodas.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					buttonSelecionarTodas.setEnabled(false);

					itensSelecionados.clear();
					// Clearing first keeps the list free of duplicates when some items were
					// already checked.
					itensSelecionados.addAll(itens);

					// Rows are rebuilt and set their checkboxes from contains, so every row shows
					// as checked.
					notifyDataSetChanged();
				}
			});
			
			final Button buttonDesmarcarTodas = (Button) inflate.findViewById(R.id.desmarcarTodasAdicionarListaDeMusicas);
			buttonDesmarcarTodas.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					buttonDesmarcarTodas.setEnabled(false);

					itensSelecionados.clear();

					notifyDataSetChanged();
				}
			});

			return inflate;
		} else {
			View inflate = inflater.inflate(R.layout.item_musica_para_adicionar, parent, false);
			// position - 1 skips the header: position 1 shows itens.get(0).
			final ItemDeMusicaDeJukebox item = itens.get(position - 1);
			((TextView) inflate.findViewById(R.id.tituloItemMusicaParaAdicionar)).setText(item.nome);
			((TextView) inflate.findViewById(R.id.subtituloItemMusicaParaAdicionar)).setText(item.artista);

			CheckBox checkSelecionarMusica = (CheckBox) inflate.findViewById(R.id.selecionarMusicaParaTocar);
			// The checkbox mirrors itensSelecionados, so rows rebuilt after select-all or
			// deselect-all show the current selection. It is set before the listener, which would
			// otherwise add the item again.
			checkSelecionarMusica.setChecked(itensSelecionados.contains(item));
			checkSelecionarMusica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						// Checked adds the item and unchecked removes one occurrence. Because the
						// box is set before the listener is attached, each item is added only
						// once.
						itensSelecionados.add(item);
					}else{
						itensSelecionados.remove(item);
					}
				}
			});
			
			ItemDeMusicaView itemDeMusicaView = new ItemDeMusicaView();
			itemDeMusicaView.item = item;
			itemDeMusicaView.view = inflate;
			itensViews.add(itemDeMusicaView);

			return inflate;
		}
	}
}
