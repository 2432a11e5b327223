package ca.zalvorio.hattrick.card;

import ca.zalvorio.hattrick.ui.view.HatTrickCardViewAbstract;

//Listener for change on favourite or download button
//Keeps track of changing card position so we can deal with location interaction
abstract public class OnCardChangedListener
		implements HatTrickCardViewAbstract.OnChangedListener {

	/**
	 * Stays -1 until setPosition is called.
	 */
	private int mPosition;

	public OnCardChangedListener() {
		super();
		mPosition = -1;
	}

	public void setPosition(int p) {
		mPosition = p;
	}

	protected abstract void onChanged(boolean newState, int position);

	@Override
	public void onChanged(boolean newState) {
		onChanged(newState, mPosition);
	}
};
