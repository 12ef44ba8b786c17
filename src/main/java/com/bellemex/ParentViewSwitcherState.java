package com.bellemex;

public class ParentViewSwitcherState {
	
	public enum State {NORMAL,MOVING_TO_DIALOG,RETURN_TO_ADSPACE}
	
	/**
	 * Starts as NORMAL, so a new instance reports no transition.
	 */
	private State state = State.NORMAL;
	
	public void setState(State state){
		this.state = state;
	}
	
	public boolean isInTransition(){
		// Either non-NORMAL value counts as a transition.
		return state != State.NORMAL;
	}
}
