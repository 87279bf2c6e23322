/*
 * MediaPlayer subclass that carries three extra pieces of state alongside playback: ducked and
 * paused flags, and a channel number fixed at construction (0 with the no-argument constructor).
 * The flags are plain fields that callers set and read; changing them here does not change
 * playback.
 */
package net.talveren.android.pf.greeapp1a;

import android.media.MediaPlayer;

/**
 * 音声再生、ポーズ、ＢＧＭダッキング状態を管理するメディアプレイヤー拡張
 */
final class ExtendedPlayer extends MediaPlayer
{
	private boolean ducked = false;
	private boolean paused = false;
	private int channel = 0;

	/**
	 * コンストラクタ
	 */
	public ExtendedPlayer()
	{
	}

	/**
	 * コンストラクタ
	 * @param channel ＢＧＭチャンネル
	 */
	public ExtendedPlayer(int channel)
	{
		this.channel = channel;
	}
	
	/**
	 * ダッキング状態を設定
	 * @param ducked
	 */
	public void setDucked(boolean ducked)
	{
		this.ducked = ducked;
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
	 * @param paused
	 */
	public void setPaused(boolean paused)
	{
		this.paused = paused;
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
