package com.raldalor.utils;

/** Superclasse astratta per la creazione di Paint per differenti piattaforme
 * 
 * [PLATFORM_SPECIFIC]
 *
 */
public abstract class RaldalorPaint {
	
	/** Larghezza, altezza e posizione dei caratteri */
	public class Bounds {
		public float w, h, x, y;
	}
	
	/**
	 * Costante che indica il Paint come di default(0). In questa modalità non si applicano effetti.
	 */
	public final static int NORMAL = 0;
	/**
	 * Costante che indica il Paint in grassetto(1).
	 */
	public final static int BOLD = 1;
	/**
	 * Costante che indica il Paint in corsivo(2).
	 */
	public final static int ITALIC = 2;
	
	/**
	 * Costante che indica il Paint con font Monospace(2).
	 */
	public final static int MONOSPACE = 2;
	/**
	 * Costante che indica il Paint con font SansSerif(0).
	 */
	public final static int SANSSERIF = 0;
	/**
	 * Costante che indica il Paint con font Serif(1).
	 */
	public final static int SERIF = 1;
	
	/**
	 * Imposta l'Antialias
	 * 
	 * @param aa on/off
	 * @return this Paint
	 */
	public abstract RaldalorPaint setAntialias(boolean aa);
	/**
	 * Ritorna informazioni sui caratteri settati anche tramite il Paint
	 * 
	 * @param text testo del quale valutare i bounds
	 * @return bounds del testo
	 */
	public abstract Bounds getTextBounds(String text);
	
	/**
	 * Imposta il colore da usare per il Canvas.
	 * 
	 * @param r valore del Red
	 * @param g valore del Green
	 * @param b valore del Blue
	 * @return this Paint
	 */
	public abstract RaldalorPaint setColor(int r, int g, int b, int a);
	
	/** 
	 * Imposta il colore da usare per il Canvas
	 * 
	 * @param r valore del Red (float tra 0 e 1)
	 * @param g valore del Green (float tra 0 e 1)
	 * @param b valore del Blue (float tra 0 e 1)
	 * @return this Paint
	 */
	public abstract RaldalorPaint setColorF(float r, float g, float b, float a);
	
	/**
	 * Imposta il paint con la modalità di riempimento e disegno del contorno di una forma.
	 * @return this Paint
	 */
	public abstract RaldalorPaint setFillAndStrokeStyle();
	
	/**
	 * Imposta il paint con la modalità di riempimento di una forma.
	 * @return this Paint
	 */
	public abstract RaldalorPaint setFillStyle();
	
	/** 
	 * Imposta il Font da usare per il Canvas
	 * 
	 * @param type tipo di font
	 * @param stype stile (NORMAL, BOLD, ITALIC)
	 * @param size dimensione del font
	 * @return this Paint
	 */
	public abstract RaldalorPaint setFont(int type, int stype, float size);
	
	/**
	 * Imposta il Paint con la modalità di disegno della forma.
	 * @return this Paint
	 */
	public abstract RaldalorPaint setStrokeStyle();
	
	/**
	 * Imposta lo spessore del tratto.
	 * @param width lo spessore del tratto
	 * @return this Paint
	 */
	public abstract RaldalorPaint setStrokeWidth(float width);
	
}
