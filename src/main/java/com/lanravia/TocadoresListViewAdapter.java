/*
 * Backs a list of tocadores held in a JSONArray, one row per object, showing avatar, name and a
 * "Banda" or "Jukebox" label. When the object has non-zero coordinates and GPSUtil allows it, the
 * phone's position is requested asynchronously and the label gains the distance. Each row's tag
 * holds its current JSON object, so a late GPS reply is applied only if the recycled row still
 * shows that tocador. setItens swaps the backing array; the list shows it only after
 * notifyDataSetChanged.
 */
package com.lanravia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TocadoresListViewAdapter extends BaseAdapter {

    private JSONArray itens;
    private Activity activity;
    /**
     * Static, so every new adapter overwrites the inflater used by all instances.
     */
    private static LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    public TocadoresListViewAdapter(Activity activity, JSONArray itensDaLista) {
        this.activity = activity;
        itens = itensDaLista;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each new adapter clears the loader caches, so all avatars are loaded again.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_padrao_thumbnail)
                .showImageForEmptyUri(R.drawable.ic_avatar_padrao_thumbnail)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setItens(JSONArray itensDaLista) {
        this.itens = itensDaLista;
    }

    public int getCount() {
        return itens.length();
    }

    /**
     * Returns null when the index is not a JSON object in the array, since the JSONException is
     * caught here.
     */
    public Object getItem(int i) {
        JSONObject itemJSON = null;
        try {
            itemJSON = itens.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemJSON;
    }

    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    public View getView(final int i, View view, ViewGroup parent) {
        final View vi;
        // A recycled row is reused as is; every field below is set again so nothing from its
        // earlier tocador stays.
        if (view == null) {
            vi = inflater.inflate(R.layout.item_de_tocador, parent, false);
        } else {
            vi = view;
        }
        try {
            final JSONObject itemJSON = itens.getJSONObject(i);
            // A recycled row belongs to this tocador from now on: a distance that arrives later
            // for the row's earlier tocador is dropped.
            vi.setTag(itemJSON);

            imageLoader.displayImage(itemJSON.getString("localizacaoThumbnail"), (ImageView) vi.findViewById(R.id.avatarDeTocador), options);
            ((TextView) vi.findViewById(android.R.id.text1)).setText(itemJSON.getString("nome"));

            final TextView textViewJukebox = ((TextView) vi.findViewById(android.R.id.text2));

            final String isBandaDescr;
            if (itemJSON.getBoolean("isBanda")) {
                isBandaDescr = "Banda";
            } else {
                isBandaDescr = "Jukebox";
            }

            // Coordinates arrive as strings; a value that does not parse throws and is caught
            // below, leaving the row filled only up to that point.
            final double latitudeJukebox = Double.parseDouble(itemJSON.getString("latitude"));
            final double longitudeJukebox = Double.parseDouble(itemJSON.getString("longitude"));

            // A zero in either coordinate is taken as "no location": only the label is shown and
            // GPS is not queried.
            if (latitudeJukebox == 0.0 || longitudeJukebox == 0.0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewJukebox.setText(isBandaDescr);
                    }
                });
            } else {

                // Banda or Jukebox shows until the distance arrives, and alone without GPS access.
                textViewJukebox.setText(isBandaDescr);
                if (!GPSUtil.podeObterLocalizacao(activity)) {
                    return vi;
                }

                // Always true here, because the zero case took the branch above.
                if (latitudeJukebox != 0.0 && longitudeJukebox != 0.0) {
                    GPSUtil.obterLocalizacao(activity, new RespostaGPS() {
                        @Override
                        public void resposta(double latitudeCelular, double longitudeCelular) {
                            Location celular = new Location("Cel");
                            celular.setLatitude(latitudeCelular);
                            celular.setLongitude(longitudeCelular);

                            Location jukebox = new Location("Jukebox");
                            jukebox.setLatitude(latitudeJukebox);
                            jukebox.setLongitude(longitudeJukebox);

                            String descricao = isBandaDescr;
                            float distanciaEmMetros = celular.distanceTo(jukebox);

                            // Under 1000 m the distance is given in meters, above in kilometers:
                            // 850.4 m gives "Jukebox a 850.4 mts" and 2500 m gives "Banda a 2.5
                            // km", with the decimal separator of the default locale.
                            if (distanciaEmMetros < 1000f) {
                                descricao += " a " + new DecimalFormat("0.0").format(distanciaEmMetros) + " mts";
                            } else {
                                descricao += " a " + new DecimalFormat("0.0").format(distanciaEmMetros / 1000f) + " km";
                            }

                            final String decricaoFinal = descricao;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Identity comparison with the tag set above drops replies for
                                    // a row that now shows a different tocador.
                                    if (vi.getTag() == itemJSON) {
                                        textViewJukebox.setText(decricaoFinal);
                                    }
                                }
                            });

                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any JSON or parsing error is only logged, and the row is returned as far as it was
            // filled.
            e.printStackTrace();
        }
        return vi;
    }
}
