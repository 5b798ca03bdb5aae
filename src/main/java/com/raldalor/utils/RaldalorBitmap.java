package com.raldalor.utils;

import java.io.OutputStream;

/** Superclasse astratta per la creazione di bitmaps per differenti piattaforme.
 * Essa permette di disegnare elementi di base, tra i quali archi, linee, rettangoli, scrivere testi,
 * salvare l'immagine creata in un file in vari formati. Sono anche presenti dei metodi per disegnare
 * sulla bitmap.
 * 
 * Inoltre contiene anche delle informazioni relative al formato dell'immagine.
 * 
 * [PLATFORM_SPECIFIC]
 *
 */
public abstract class RaldalorBitmap {
	/**
	 * Shared static instance, null until set elsewhere; callers must check it before use.
	 */
	public static RaldalorBitmap creator = null;
	
	/**
	 * Both dimensions are 0 until create sets them, by subclass contract.
	 */
	protected int width = 0;
	protected int height = 0;
	
	/** 
	 * Disegna un arco sul Canvas.
	 * 
	 * @param x x coordinata dell'angolo in alto a sinistra del rettangolo definito tra l'area da disegnare
	 * @param y y coordinata dell'angolo in alto a sinistra del rettangolo definito tra l'area da disegnare
	 * @param width larghezza del rettangolo definito tra l'area da disegnare
	 * @param height altezza del rettangolo definito tra l'area da disegnare
	 * @param startAngle angolo di partenza
	 * @param sweepAngle sweep angle
	 * @return this Creator
	 */
	public abstract RaldalorBitmap drawArc(float x, float y, float width, float height, 
			float startAngle, float sweepAngle);
	
	/**
	 * Disegna una linea sulla Bitmap.
	 * 
	 * @param x1 x coordinata del punto finale
	 * @param y1 y coordinata del punto finale
	 * @param x2 x coordinata del punto iniziale
	 * @param y2 y coordinata del punto iniziale
	 * @return this Creator
	 */
	public abstract RaldalorBitmap drawLine(float x1, float y1, float x2, float y2);
	
	/**
	 * Crea una bitmap di altezza height e larghezza width
	 * 
	 * @param width larghezza da dare alla bitmap
	 * @param height altezza da dare alla bitmap
	 * @return this Creator
	 */
	public abstract RaldalorBitmap create(int width, int height);
	
	/** 
	 * Disegna un rettangolo sulla bitmap
	 * 
	 * @param left l'apice del rettangolo più a sinistra
	 * @param top l'apice del rettangolo più in alto
	 * @param right l'apice del rettangolo più a destra
	 * @param bottom l'apice del rettangolo più in basso
	 * @return this Creator
	 */
	public abstract RaldalorBitmap drawRect(float left, float top, float right, float bottom);
	
	/**
	 * Disegna un testo sulla Canvas.
	 * 
	 * @param text il testo da disegnare
	 * @param x x coordinata in basso a sinistra della stringa da disegnare.
	 * La prima basedline sarà disegnata su questo valore.
	 * @param y y coordinata in basso a sinistra della stringa da disegnare.
	 * La prima basedline sarà disegnata su questo valore.
	 * @return this Creator
	 */
	public abstract RaldalorBitmap drawText(String text, float x, float y);
	
	/** 
	 * Ritorna il Paint settato nel RaldalorBitmap creato.
	 * @return l'Paint di RaldalorBitmap
	 */
	public abstract RaldalorPaint getPaint();
	
	/**
	 * Crea un nuovo RaldalorPaint per la bitmap da renderizzare.
	 * @return nuovo RaldalorPaint
	 */
	public abstract RaldalorPaint newPaint();
	
	/** 
	 * Sostituisce il Paint di Creator con il nuovo Paint gestito da "paint".
	 * 
	 * @param paint l'Paint sostituditore
	 * @return this Creator
	 */
	public abstract RaldalorBitmap setPaint(RaldalorPaint paint);
	
	/**
	 * Scrive una bitmap in stream in un flusso di uscita.
	 * 
	 * @param export flusso di uscita nel quale scrivere
	 * @param type tipo di bitmap
	 * @param quality qualità da 0 a 100
	 */
	public abstract boolean write(OutputStream export, String type, int quality);
}
