/*
 * Holds a player and one message so that running the task passes that message to the player's
 * _lambda$sendMessageToTargetThread$0 method.
 */
package app.core;

import com.google.android.exoplayer2.ExoPlayerImplInternal;
import com.google.android.exoplayer2.PlayerMessage;

public final class MessageSendTask implements Runnable {
	private final ExoPlayerImplInternal player;
	private final PlayerMessage message;

	public MessageSendTask(ExoPlayerImplInternal player, PlayerMessage message) {
		this.player = player;
		this.message = message;
	}

	@Override
	public void run() {
		player._lambda$sendMessageToTargetThread$0(message);
	}
}
