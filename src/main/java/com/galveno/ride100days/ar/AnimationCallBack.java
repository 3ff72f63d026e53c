package com.galveno.ride100days.ar;

//******************************************************************
//* Interface AnimationCallBack
//******************************************************************
public interface AnimationCallBack {

	//******************************************************************
	//* Function	didEndAnimation
	//******************************************************************
	void didEndAnimation();
	
}
