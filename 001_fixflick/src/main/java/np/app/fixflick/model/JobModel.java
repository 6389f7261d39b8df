/*
 * Exposes a Job's settings as JavaFX properties for two-way binding by the controls. Each property
 * starts from the job's current field. Any change to any of them runs one shared listener, which
 * copies all settings back into the job and then calls changed(false). The input file name is the
 * only property without that listener, and it is never written back.
 */
package np.app.fixflick.model;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.op.video.job.Job;

/**
 * JavaFX properties over a Job's settings; every change is written back to the Job, which is then
 * marked changed.
 */
public class JobModel {

	private final Job job;
	private final StringProperty inFileName, camera, outFormat, effectName;
	private final IntegerProperty outQuality, outWidth, outHeight, rotAngle, outSpeed;
	private final BooleanProperty fixColors, fixFisheye, fixSharpen, fixRotate, fixNoise, fixShake, noAudio,
			fixSpeed, fixEffect, fixFlicker;

	/**
	 * One listener serves all properties: a change to any one writes all eighteen settings back,
	 * so the job never keeps a stale field after an edit.
	 */
	private final ChangeListener<Object> writeBack = new ChangeListener<Object>() {
		@Override
		public void changed(ObservableValue<?> o, Object oldValue, Object newValue) {
			job.camera = camera.get();
			job.outFormat = outFormat.get();
			job.effectName = effectName.get();
			job.outQuality = outQuality.get();
			job.outWidth = outWidth.get();
			job.outHeight = outHeight.get();
			job.rotAngle = rotAngle.get();
			job.outSpeed = outSpeed.get();
			job.fixColors = fixColors.get();
			job.fixFisheye = fixFisheye.get();
			job.fixSharpen = fixSharpen.get();
			job.fixRotate = fixRotate.get();
			job.fixNoise = fixNoise.get();
			job.fixShake = fixShake.get();
			job.noAudio = noAudio.get();
			job.fixSpeed = fixSpeed.get();
			job.fixEffect = fixEffect.get();
			job.fixFlicker = fixFlicker.get();
			// Called after the copy, so observers of the job see the new values.
			job.changed(false);
		}
	};

	public JobModel(Job job) {
		this.job = job;
		// Built directly rather than through str, so it carries no write-back listener.
		inFileName = new SimpleStringProperty(job.getFileName());
		// Properties must not be changed from inside the constructor, because the listener reads
		// every field and fields not yet assigned are null.
		camera = str(job.camera);
		outFormat = str(job.outFormat);
		effectName = str(job.effectName);
		outQuality = num(job.outQuality);
		outWidth = num(job.outWidth);
		outHeight = num(job.outHeight);
		// The filters panel binds this through asObject to its angle choice of 90, 180 or 270.
		rotAngle = num(job.rotAngle);
		outSpeed = num(job.outSpeed);
		fixColors = bool(job.fixColors);
		fixFisheye = bool(job.fixFisheye);
		fixSharpen = bool(job.fixSharpen);
		fixRotate = bool(job.fixRotate);
		fixNoise = bool(job.fixNoise);
		fixShake = bool(job.fixShake);
		noAudio = bool(job.noAudio);
		fixSpeed = bool(job.fixSpeed);
		fixEffect = bool(job.fixEffect);
		fixFlicker = bool(job.fixFlicker);
	}

	/**
	 * Creates a property with the job's value and the write-back listener; setting the initial
	 * value in the constructor fires no change.
	 */
	private StringProperty str(String v) {
		StringProperty p = new SimpleStringProperty(v);
		p.addListener(writeBack);
		return p;
	}

	private IntegerProperty num(int v) {
		IntegerProperty p = new SimpleIntegerProperty(v);
		p.addListener(writeBack);
		return p;
	}

	private BooleanProperty bool(boolean v) {
		BooleanProperty p = new SimpleBooleanProperty(v);
		p.addListener(writeBack);
		return p;
	}

	/** The list of jobs shows the file name. */
	@Override
	public String toString() {
		// Only the last path element is shown, so "/videos/trip.mp4" appears as "trip.mp4".
		return new File(inFileName.get()).getName();
	}

	public Job getJob() { return job; }
	public StringProperty getInFileName() { return inFileName; }
	public StringProperty getCamera() { return camera; }
	public StringProperty getOutFormat() { return outFormat; }
	public StringProperty getEffectName() { return effectName; }
	public IntegerProperty getOutQuality() { return outQuality; }
	public IntegerProperty getOutWidth() { return outWidth; }
	public IntegerProperty getOutHeight() { return outHeight; }
	public IntegerProperty getRotAngle() { return rotAngle; }
	public IntegerProperty getOutSpeed() { return outSpeed; }
	public BooleanProperty getFixColors() { return fixColors; }
	public BooleanProperty getFixFisheye() { return fixFisheye; }
	public BooleanProperty getFixSharpen() { return fixSharpen; }
	public BooleanProperty getFixRotate() { return fixRotate; }
	public BooleanProperty getFixNoise() { return fixNoise; }
	public BooleanProperty getFixShake() { return fixShake; }
	public BooleanProperty getNoAudio() { return noAudio; }
	public BooleanProperty getFixSpeed() { return fixSpeed; }
	public BooleanProperty getFixEffect() { return fixEffect; }
	public BooleanProperty getFixFlicker() { return fixFlicker; }
}
