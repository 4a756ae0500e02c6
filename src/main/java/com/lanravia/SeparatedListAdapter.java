/*
 * Flattens the sections into one run of positions, in which each section takes one header row plus
 * its adapter's rows. secao and posicaoNaSecao turn a flat position into a section and a row by
 * subtracting whole sections in order, and every per-position method uses them. View types are
 * flattened too: 0 is the header, and each section's types are shifted past those of the sections
 * before it. All sections should be added before the adapter goes to a ListView, which reads
 * getViewTypeCount when it is set.
 */
package com.lanravia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of sections, in the order they are added: a header row with the section's title,
 * then that section adapter's rows. Headers are not enabled and their item is null.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<String> titulos = new ArrayList<String>();
	private final List<Adapter> secoes = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addSection(String titulo, Adapter adapter) {
		titulos.add(titulo);
		secoes.add(adapter);
	}

	/**
	 * Example: sections of 2 and 3 rows take positions 0-2 and 3-6. For position 4: 4-3=1, then
	 * 1-4=-3<0, so section 1. A position past the end throws.
	 */
	private int secao(int position) {
		for (int i = 0; i < secoes.size(); i++) {
			position -= 1 + secoes.get(i).getCount();
			if (position < 0) {
				return i;
			}
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * The row of position inside its section's adapter; -1 for the section's header.
	 */
	private int posicaoNaSecao(int position, int secao) {
		// For position 4 in section 1: 4-3=1, then minus the header gives row 0.
		for (int i = 0; i < secao; i++) {
			position -= 1 + secoes.get(i).getCount();
		}
		return position - 1;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter secao : secoes) {
			total += 1 + secao.getCount();
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		int secao = secao(position);
		int linha = posicaoNaSecao(position, secao);
		return linha < 0 ? null : secoes.get(secao).getItem(linha);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the header type shared by all sections.
		int total = 1;
		for (Adapter secao : secoes) {
			total += secao.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int secao = secao(position);
		int linha = posicaoNaSecao(position, secao);
		if (linha < 0) {
			return 0;
		}
		// If section 0 has 2 view types, type t of section 1 becomes 1+2+t, so two sections never
		// share a number.
		int tipo = 1;
		for (int i = 0; i < secao; i++) {
			tipo += secoes.get(i).getViewTypeCount();
		}
		return tipo + secoes.get(secao).getItemViewType(linha);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// A header gives -1 and cannot be clicked.
		return posicaoNaSecao(position, secao(position)) >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int secao = secao(position);
		int linha = posicaoNaSecao(position, secao);
		if (linha >= 0) {
			return secoes.get(secao).getView(linha, convertView, parent);
		}
		// ListView recycles views by type, so a convertView that reaches here is an earlier
		// header. The cast expects the inflated layout's root to be a TextView.
		TextView cabecalho = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.preference_category, parent, false));
		cabecalho.setText(titulos.get(secao));
		return cabecalho;
	}
}
