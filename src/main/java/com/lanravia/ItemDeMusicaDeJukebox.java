/*
 * Serializable record of one jukebox song: its file, name and artist.
 */
package com.lanravia;

import java.io.Serializable;

public class ItemDeMusicaDeJukebox implements Serializable {
	public String arquivo;
	public String nome;
	public String artista;
}
