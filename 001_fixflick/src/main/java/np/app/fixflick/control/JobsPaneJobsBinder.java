/*
 * Keeps several job models in lockstep: when a listened setting changes on any job in the bound
 * list, that value is written to the same setting on every job in the list. doBinding first
 * detaches the listeners from the previously bound list. It then creates one fresh listener per
 * setting that captures the new list, attaches each to every job, and remembers the list for the
 * next call. The shared updating flag stops writes to sibling jobs from starting another round of
 * copying.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;

public class JobsPaneJobsBinder {
	
	private ObservableList<JobModel> jobs = null;
	/**
	 * Each field holds one listener instance attached to the same property of every bound job;
	 * keeping that instance lets the next doBinding detach it with removeListener.
	 */
	private ChangeListener<String> cameraListener = null;
	private ChangeListener<String> outFormatListener = null;
	private ChangeListener<Number> outQualityListener = null;
	private ChangeListener<Boolean> fisheyeListener = null;
	private ChangeListener<Boolean> sharpenListener = null;
	private ChangeListener<Boolean> noiseListener = null;
	private ChangeListener<Boolean> shakeListener = null;
	private ChangeListener<Boolean> colorsListener = null;
	private ChangeListener<Boolean> rotateListener = null;
	private ChangeListener<Number> rotAngleListener = null;
	private ChangeListener<Boolean> noAudioListener = null;
	private ChangeListener<Number> outWidthListener = null;
	private ChangeListener<Number> outHeightListener = null;
	private ChangeListener<Boolean> fixSpeedListener = null;
	private ChangeListener<Number> outSpeedListener = null;
	private ChangeListener<Boolean> fixEffectListener = null;
	private ChangeListener<Boolean> flickerListener = null;
	private ChangeListener<String> effectNameListener = null;
	
	/**
	 * Set while a listener is copying a value, so the listener calls fired by those writes return
	 * at once. One flag covers all settings, so any change to another setting made during a copy
	 * is not copied either.
	 */
	volatile boolean updating = false;
	
	/**
	 * remove listeners from old models and add to new jobs
	 */
	public void doBinding(ObservableList<JobModel> jms) {
		try {
			try {
				// Detaching uses the listener fields as they still are, so it must happen before
				// they are replaced below; otherwise the old jobs would keep copying into the old
				// list.
				if (jobs != null) {
					for (JobModel jobModel:jobs) {
						if (jobModel != null) {
							jobModel.getCamera().removeListener(cameraListener);
							jobModel.getOutFormat().removeListener(outFormatListener);
							jobModel.getOutQuality().removeListener(outQualityListener);
							jobModel.getOutHeight().removeListener(outHeightListener);
							jobModel.getOutWidth().removeListener(outWidthListener);
							jobModel.getFixColors().removeListener(colorsListener);
							jobModel.getFixFisheye().removeListener(fisheyeListener);
							jobModel.getFixSharpen().removeListener(sharpenListener);
							jobModel.getFixRotate().removeListener(rotateListener);
							jobModel.getFixNoise().removeListener(noiseListener);
							jobModel.getFixShake().removeListener(shakeListener);
							jobModel.getNoAudio().removeListener(noAudioListener);
							jobModel.getRotAngle().removeListener(rotAngleListener);
							jobModel.getOutSpeed().removeListener(outSpeedListener);
							jobModel.getFixSpeed().removeListener(fixSpeedListener);
							jobModel.getFixEffect().removeListener(fixEffectListener);
							jobModel.getFixFlicker().removeListener(flickerListener);
							jobModel.getEffectName().removeListener(effectNameListener);
						}
					}
				}
			} catch (Exception e) {
				// A failure while detaching is only logged and does not stop the new binding.
				JavaApplication.log(e);
			}
			// With one job or none there is nothing to mirror: the old jobs end up detached, no
			// listeners are attached, and the stored list is left as it was.
			if (jms.size() > 1) {
				// create jobs listeners
				cameraListener = new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
						// Example with jobs A, B and C: switching A's camera to X fires this
						// listener with updating false. It sets the flag and writes X to A, B and
						// C. The writes to B and C fire this same listener again, but it sees the
						// flag and returns; A already holds X, so its write raises no change.
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getCamera().set(newValue);
							}
							// Clearing the flag only after the loop means the whole list is
							// updated before another change can be copied.
							updating = false;
						}
					}
				};
				outFormatListener = new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
		
								jobModel.getOutFormat().set(newValue);
							}
							updating = false;
						}
					}
				};
				// Numeric settings pass through intValue, so a fractional value such as 2.9
				// reaches the other jobs as 2.
				outQualityListener = new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getOutQuality().set(newValue.intValue());
							}
							updating = false;
						}
					}
				};
	
				colorsListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixColors().set(newValue);
							}
							updating = false;
						}
					}
				};
				fisheyeListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixFisheye().set(newValue);
							}
							updating = false;
						}
					}
				};
	
				sharpenListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixSharpen().set(newValue);
							}
							updating = false;
						}
					}
				};
	
				// The rotate switch and the rotation angle are mirrored by separate listeners, so
				// changing one does not copy the other.
				rotateListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixRotate().set(newValue);
							}
							updating = false;
						}
					}
				};
	
				noiseListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixNoise().set(newValue);
							}
							updating = false;
						}
					}
				};
	
				shakeListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixShake().set(newValue);
							}
							updating = false;
						}
					}
				};
				noAudioListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getNoAudio().set(newValue);
							}
							updating = false;
						}
					}
				};
				outWidthListener = new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getOutWidth().set(newValue.intValue());
							}
							updating = false;
						}
					}
				};
				outHeightListener = new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getOutHeight().set(newValue.intValue());
							}
							updating = false;
						}
					}
				};
				rotAngleListener = new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getRotAngle().set(newValue.intValue());
							}
							updating = false;
						}
					}
				};
				outSpeedListener = new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getOutSpeed().set(newValue.intValue());
							}
							updating = false;
						}
					}
				};
				// Likewise the speed switch and the speed value travel separately.
				fixSpeedListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixSpeed().set(newValue);
							}
							updating = false;
						}
					}
				};
	
				fixEffectListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixEffect().set(newValue);
							}
							updating = false;
						}
					}
				};
				flickerListener = new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getFixFlicker().set(newValue);
							}
							updating = false;
						}
					}
				};
				// The effect name is copied as a plain string, null included.
				effectNameListener = new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
						if (!updating) {
							updating = true;
							for (JobModel jobModel : jms) {
								jobModel.getEffectName().set(newValue);
							}
							updating = false;
						}
					}
				};
	
				// bind listeners
				for (JobModel jobModel:jms) {
					// Null entries in the list are skipped when attaching.
					if (jobModel != null) {
						// Each listener instance goes onto the matching property of every job, so
						// a change on any job can start a copy.
						jobModel.getCamera().addListener(cameraListener);
						jobModel.getOutFormat().addListener(outFormatListener);
						jobModel.getOutQuality().addListener(outQualityListener);
						jobModel.getOutWidth().addListener(outWidthListener);
						jobModel.getOutHeight().addListener(outHeightListener);
						
						jobModel.getFixColors().addListener(colorsListener);
						jobModel.getFixFisheye().addListener(fisheyeListener);
						jobModel.getFixSharpen().addListener(sharpenListener);
	
						jobModel.getFixRotate().addListener(rotateListener);
	
						jobModel.getFixNoise().addListener(noiseListener);
						jobModel.getFixShake().addListener(shakeListener);
						jobModel.getNoAudio().addListener(noAudioListener);
						jobModel.getRotAngle().addListener(rotAngleListener);
						jobModel.getOutSpeed().addListener(outSpeedListener);
						jobModel.getFixSpeed().addListener(fixSpeedListener);
						jobModel.getFixEffect().addListener(fixEffectListener);
						jobModel.getFixFlicker().addListener(flickerListener);
	
						jobModel.getEffectName().addListener(effectNameListener);
					}
				}
				// Stored only after all listeners are attached, so the next call detaches from
				// exactly these jobs.
				jobs = jms;
			}
		} catch (Exception e) {
			// Any other failure, such as a null list, is logged instead of propagating.
			JavaApplication.log(e);
		}
	}
	
}
