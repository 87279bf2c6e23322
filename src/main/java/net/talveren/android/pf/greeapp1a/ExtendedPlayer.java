package net.talveren.android.pf.greeapp1a;

import android.media.MediaPlayer;

/**
 * 音声再生、ポーズ、ＢＧＭダッキング状態を管理するメディアプレイヤー拡張
 */
final class ExtendedPlayer extends MediaPlayer
{
	private boolean ducked = false;
	private boolean paused = false;
	/**
	 * Channel stays 0 unless given to the constructor.
	 */
	private int channel = 0;

	/**
	 * コンストラクタ
	 */
	public ExtendedPlayer()
	{
	}

	/**
	 * コンストラクタ
	 * @param p ＢＧＭチャンネル
	 */
	public ExtendedPlayer(int p)
	{
		channel = p;
	}
	
	/**
	 * ダッキング状態を設定
	 * @param p
	 */
	public void setDucked(boolean p)
	{
		ducked = p;
	}
	
	/**
	 * ポーズ状態か
	 */
	public boolean isPaused()
	{
		return paused;
	}
	
	/**
	 * ポーズ状態を設定
	 * @param p
	 */
	public void setPaused(boolean p)
	{
		paused = p;
	}
	
	/**
	 * ダッキング状態か
	 */
	public boolean isDucked()
	{
		return ducked;
	}
	
	/**
	 * ＢＧＭチャンネル取得
	 */
	public int getChannel()
	{
		return channel;
	}
}
