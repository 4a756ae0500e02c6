/*
 * Abstract base screen for editing a tocador. It fills its views from the launching intent's
 * extras and lets the user replace the avatar with a camera shot or a gallery pick. The chosen
 * image is center-cropped into imagemParaUpload. Saving chains server calls:
 * alterarDadosDoTocador, then exibirListaDeMusicasEOcultarOResto, then an image upload only when a
 * picture was chosen, and finally aoSalvar navigates up to the parent with the extras. Subclasses
 * supply the layout, title, list-search activity, image action name and the activity used for up
 * navigation; remover deletes the tocador after confirmation.
 */
package com.lanravia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class TocadorActivity extends ActionBarActivity {

    /**
     * Shared loader singleton; its caches are cleared after a successful upload so the new avatar
     * is fetched again.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ProgressDialog progress;
    private ImageView imageView;
    /**
     * Set by createImageFile just before the camera is launched, and read back in
     * onActivityResult, because the camera writes to this file rather than returning the image.
     */
    private String mCurrentPhotoPath;
    /**
     * Request codes 1 and 2 let onActivityResult tell a camera result from a gallery result.
     */
    private int REQUEST_IMAGE_CAPTURE = 1;
    private int REQUEST_LOAD_IMAGE = 2;
    /**
     * Stays null until a picture is chosen; salvarTocador uploads only when it is non-null.
     */
    private Bitmap imagemParaUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must contain every view id looked up below, or findViewById returns
        // null and the casts or setText calls fail.
        setContentView(getContentView());

        setTitle(obterTitulo());

        // The camera may outlive this instance, so the path it writes to is kept across recreation.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        imageView = (ImageView) findViewById(R.id.alterar_tocador_avatar);

        // The screen expects to be started with extras; getExtras returns null when none were put,
        // and every read below would then throw.
        Bundle parametros = getIntent().getExtras();

        // The default avatar drawable shows while loading and when the thumbnail URI is empty.
        imageLoader.displayImage(parametros.getString("localizacaoThumbnail"), imageView,
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_avatar_padrao_thumbnail)
                        .showImageForEmptyUri(R.drawable.ic_avatar_padrao_thumbnail)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());

        ((TextView) findViewById(R.id.alterar_tocador_nome)).setText(parametros.getString("nome"));
        ((TextView) findViewById(R.id.alterar_tocador_distanciaRestricaoDePedidos)).setText(parametros.getString("distanciaDeRestricaoDePedidos"));

        String nomeLista;
        // The list name is shown only when a list id is present; otherwise the fixed text "Sem
        // Lista" is used.
        if (parametros.getString("idListaDeMusicas") != null) {
            nomeLista = parametros.getString("nomeListaDeMusicas");
        } else {
            nomeLista = "Sem Lista";
        }

        ((TextView) findViewById(R.id.alterar_tocador_lista)).setText(nomeLista);

        // Built once here and shown again on every avatar tap.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence options[] = new CharSequence[]{"Tirar Foto", "Escolher da Galeria", "Cancelar"};
        builder.setItems(options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Item indexes follow the options array: 0 camera, 1 gallery, 2 cancel.
                        if (item == 0) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                File photoFile = null;
                                try {
                                    // Besides returning the file, this stores its path in
                                    // mCurrentPhotoPath, which the camera result handler needs.
                                    photoFile = createImageFile();
                                } catch (IOException ex) {
                                    // On failure photoFile stays null, so the camera is not
                                    // launched.
                                    AlertUtil.exibirOk(TocadorActivity.this, "Erro ao obter imagem");
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // With EXTRA_OUTPUT the full-size photo goes to this file, so
                                    // the result is read from mCurrentPhotoPath and not from the
                                    // returned intent.
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(photoFile));
                                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                }
                            }

                        } else if (item == 1) {
                            // The gallery returns a content URI that onActivityResult turns into a
                            // file path.
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            startActivityForResult(i, REQUEST_LOAD_IMAGE);
                        } else if (item == 2) {
                            dialog.dismiss();
                        }
                    }
                });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.show();
            }
        });

        findViewById(R.id.alterar_tocador_lista).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tocador's extras to the subclass's list search screen; the current
                // list id and name are not forwarded.
                Intent pesquisa = new Intent(TocadorActivity.this, obterPesquisaDeListaDeMusicas());
                Bundle parametros = getIntent().getExtras();
                pesquisa.putExtra("idTocador", parametros.getString("idTocador"));
                pesquisa.putExtra("isBanda", parametros.getBoolean("isBanda"));
                pesquisa.putExtra("usuarioEhAdministrador", parametros.getBoolean("usuarioEhAdministrador"));
                pesquisa.putExtra("nome", parametros.getString("nome"));
                pesquisa.putExtra("distanciaDeRestricaoDePedidos", parametros.getString("distanciaDeRestricaoDePedidos"));
                pesquisa.putExtra("localizacaoThumbnail", parametros.getString("localizacaoThumbnail"));
                startActivity(pesquisa);
            }
        });

        findViewById(R.id.criarTocador).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                salvarTocador();
            }
        });

    }

    /**
     * The name is built from "JPEG_", a yyyyMMdd_HHmmss time stamp and ".jpg". createTempFile adds
     * generated characters between prefix and suffix, so two shots in the same second still get
     * distinct files in the public Pictures directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Center-crops to a square whose side is the shorter dimension. A 400x300 bitmap gives x = 200
     * - 150 = 50 and a 300x300 crop; a 300x400 one gives y = 50 and the same size.
     */
    private Bitmap fazerImagemQuadrada(Bitmap imageBitmap) {
        if (imageBitmap.getWidth() >= imageBitmap.getHeight()) {

            imageBitmap = Bitmap.createBitmap(
                    imageBitmap,
                    imageBitmap.getWidth() / 2 - imageBitmap.getHeight() / 2,
                    0,
                    imageBitmap.getHeight(),
                    imageBitmap.getHeight()
            );

        } else {

            imageBitmap = Bitmap.createBitmap(
                    imageBitmap,
                    0,
                    imageBitmap.getHeight() / 2 - imageBitmap.getWidth() / 2,
                    imageBitmap.getWidth(),
                    imageBitmap.getWidth()
            );
        }
        return imageBitmap;
    }

    private void definirImagemComoSelecionada(String path) {
        // decodeFile returns null when the path cannot be decoded, for example a missing file, and
        // then an alert is shown and the previous selection is kept.
        Bitmap imagem = BitmapFactory.decodeFile(path);
        if (imagem == null) {
            AlertUtil.exibirOk(this, "Erro ao obter imagem");
            return;
        }

        imagemParaUpload = fazerImagemQuadrada(imagem);
        // The full square stays in imagemParaUpload for the upload, while the view only gets a
        // copy scaled to its current size.
        imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(imagemParaUpload, imageView.getWidth(), imageView.getHeight()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate so a camera result still finds its file after the
        // activity is recreated.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results match neither branch and leave the earlier selection
        // unchanged.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            definirImagemComoSelecionada(mCurrentPhotoPath);

        } else if (requestCode == REQUEST_LOAD_IMAGE && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            // Queries the MediaStore DATA column to turn the picked content URI into a file path
            // that BitmapFactory can read.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // The cursor is closed right after the single value is read.
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            definirImagemComoSelecionada(picturePath);


        }
    }

    public void remover(View view) {

        // Removal runs only after confirmation. The progress dialog is posted to the UI thread and
        // closed with the reply; on success the user goes to the tocador search.
        AlertUtil.exibirConfirmar(this, "Tem certeza?", new AcaoExibirConfirmar() {
            @Override
            public void confirmar() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress = ProgressDialog.show(TocadorActivity.this, "", "Removendo...", true);
                    }
                });

                HashMap<String, String> parametros = new HashMap<String, String>();
                // Deletion is keyed only by the idTocador extra.
                parametros.put("idTocador", getIntent().getExtras().getString("idTocador"));
                Servidor.executar("excluirTocador", parametros, TocadorActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(TocadorActivity.this, progress) {
                    @Override
                    public void sucesso() {
                        progress.dismiss();
                        // After a successful delete the user is sent to the tocador search,
                        // because the edited tocador no longer exists.
                        startActivity(new Intent(TocadorActivity.this, PesquisaDeTocadoresActivity.class));
                    }
                });

            }

            @Override
            public void cancelar() {
                // Nao faz nada
            }
        });
    }

    /**
     * Navigates up to the parent of obterActivity, carrying the tocador's extras so the parent can
     * show the same tocador.
     */
    private void aoSalvar() {
        final Intent pesquisa = NavUtils.getParentActivityIntent(obterActivity());

        Bundle parametros = getIntent().getExtras();

        pesquisa.putExtra("idTocador", parametros.getString("idTocador"));
        pesquisa.putExtra("isBanda", parametros.getBoolean("isBanda"));
        pesquisa.putExtra("usuarioEhAdministrador", parametros.getBoolean("usuarioEhAdministrador"));
        pesquisa.putExtra("nome", parametros.getString("nome"));
        pesquisa.putExtra("distanciaDeRestricaoDePedidos", parametros.getString("distanciaDeRestricaoDePedidos"));
        pesquisa.putExtra("localizacaoThumbnail", parametros.getString("localizacaoThumbnail"));

        String idListaDeMusicas = parametros.getString("idListaDeMusicas");
        // With no list id both list keys are removed, so the parent intent never carries list
        // extras when there is no list.
        if (idListaDeMusicas != null) {
            pesquisa.putExtra("idListaDeMusicas", idListaDeMusicas);
            pesquisa.putExtra("nomeListaDeMusicas", parametros.getString("nomeListaDeMusicas"));
        } else {
            pesquisa.removeExtra("idListaDeMusicas");
            pesquisa.removeExtra("nomeListaDeMusicas");
        }

        // Set to true on every save.
        pesquisa.putExtra("atualizarPesquisaDeTocadoresAoVoltar", true);
        NavUtils.navigateUpTo(obterActivity(), pesquisa);
    }

    /**
     * Runs the save chain: each server call is started only from the previous one's sucesso, so a
     * failure stops the steps after it.
     */
    public void salvarTocador() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is posted to the UI thread; it is dismissed on a business
                // error, on a failed upload start, or by the response handlers it is not passed
                // to.
                progress = ProgressDialog.show(TocadorActivity.this, "", "Salvando...", true);
            }
        });

        HashMap<String, String> parametros = new HashMap<String, String>();

        // An empty distance switches restriction off: "" sends restringePedidosPelaLocalizacao
        // "false", while "5" sends "true" together with "5".
        String distanciaRestricaoDePedidos = ((EditText) findViewById(R.id.alterar_tocador_distanciaRestricaoDePedidos)).getText().toString();

        final String id = getIntent().getExtras().getString("idTocador");

        parametros.put("idTocador", id);
        parametros.put("nome", ((EditText) findViewById(R.id.alterar_tocador_nome)).getText().toString());
        parametros.put("restringePedidosPelaLocalizacao", String.valueOf(distanciaRestricaoDePedidos != null && !"".equals(distanciaRestricaoDePedidos)));
        parametros.put("distanciaDeRestricaoDePedidos", distanciaRestricaoDePedidos);

        Servidor.executar("alterarDadosDoTocador", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this) {
            @Override
            public void sucesso() {

                HashMap<String, String> parametros = new HashMap<String, String>();
                parametros.put("idTocador", id);

                String idListaDeMusicas = getIntent().getExtras().getString("idListaDeMusicas");

                if (idListaDeMusicas != null) {
                    parametros.put("idListaDeMusicas", idListaDeMusicas);
                } else {
                    // When no list is set, the marker "SEM_LISTA" is sent in place of an id.
                    parametros.put("idListaDeMusicas", "SEM_LISTA");
                }

                Servidor.executar("exibirListaDeMusicasEOcultarOResto", parametros, TocadorActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(TocadorActivity.this) {
                    @Override
                    public void sucesso() {

                        // Without a new picture the upload is skipped and navigation happens
                        // straight away.
                        if (imagemParaUpload != null) {
                            try {

                                HashMap<String, String> parametros = new HashMap<String, String>();
                                parametros.put("idTocador", id);

                                Servidor.uploadDeImagem(obterNomeDaAcaoParaSalvarImagem(), parametros, TocadorActivity.this, getApplicationContext(), new RespostaDeServidorParaUploadDeImagem(imagemParaUpload, TocadorActivity.this) {

                                    @Override
                                    public void sucesso() {

                                        // Both caches are cleared because the new avatar may be
                                        // served under the same URI as the old one.
                                        imageLoader.clearMemoryCache();
                                        imageLoader.clearDiscCache();
                                        aoSalvar();


                                    }
                                });
                            } catch (Exception e) {
                                // An exception while starting the upload closes the progress
                                // dialog and shows an alert; navigation does not happen.
                                e.printStackTrace();
                                progress.dismiss();
                                AlertUtil.exibirOk(TocadorActivity.this, "Erro ao salvar imagem");
                            }
                        } else {
                            aoSalvar();
                        }

                    }
                });

            }

            // A business error from the first call dismisses the progress dialog and shows
            // the message here.
            @Override
            public void erroDeNegocio(final String mensagem) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progress.dismiss();
                        AlertUtil.exibirOk(TocadorActivity.this, mensagem);
                    }
                });
            }

        });
    }

    /**
     * Layout resource id passed to setContentView.
     */
    public abstract int getContentView();

    /**
     * Activity class opened when the list field is tapped.
     */
    public abstract Class obterPesquisaDeListaDeMusicas();

    /**
     * Server action name used for the avatar upload.
     */
    public abstract String obterNomeDaAcaoParaSalvarImagem();

    /**
     * Activity whose parent intent aoSalvar builds and navigates up to.
     */
    public abstract ActionBarActivity obterActivity();

    public abstract String obterTitulo();
}
