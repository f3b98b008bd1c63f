package de.brilaro.android.core.network;

/**
 * This class represents the status of a long running task with a progress value from
 * {@link ProgressStatus#MIN} to {@link ProgressStatus#MAX} for the current task or in total.
 */
public class ProgressStatus<E> {
	/** Constant, starting value. */
	public static final int MIN = 0;
	
	/** Constant, finishing value. */
	public static final int MAX = 1000;
	
	private E processingObject;
	private boolean cancelProgress;
	private int totalProgress;
	private int taskProgress;
	private int current;
	private int max;
	private String taskMessage;

	
	
	public ProgressStatus() {
	}
	
	public void updateTotal(int min, int max, int current) {
		// Both update methods write the same current and max, so the last call of either wins.
		this.max = max;
		this.current = current;
		// Maps current from [min, max] onto [MIN, MAX], e.g. min 0, max 50, current 25 gives 0.5,
		// so 500. If max equals min, the float division yields NaN or infinity instead of
		// throwing.
		float customPart = (float) (current - min) / (max - min);
		float normalizedNum = MIN + (float) (MAX - MIN) * customPart;
		
		// The cast truncates, e.g. 499.9 becomes 499.
		this.totalProgress = (int) normalizedNum;		
	}
	
	public void updateTask(int min, int max, int current) {
		this.max = max;
		this.current = current;
		float customPart = (float) (current - min) / (max - min);
		float normalizedNum = MIN + (float) (MAX - MIN) * customPart;
		
		this.taskProgress = (int) normalizedNum;		
	}	

	/**
	 * Copies only the two normalized values, not the message, processing object, cancel flag,
	 * current or max.
	 */
	public void set(ProgressStatus<?> status) {
		taskProgress = status.taskProgress;
		totalProgress = status.totalProgress;				
	}
	
	public void update(int min, int max, int current) {
		updateTotal(min, max, current);
		// For a single-step operation, task progress mirrors total progress.
		taskProgress = totalProgress; 
	}
	
	/** Message for operation. */
	public String getTaskMessage() {
		return taskMessage;
	}

	public void setTaskMessage(String taskMessage) {
		this.taskMessage = taskMessage;
	}

	/** Gets the progress for the current operation. */
	public int getTaskProgress() {
		return taskProgress;
	}
	
	/** Gets the progress for all operation. */
	public int getTotalProgress() {
		return totalProgress;
	}
	
	/** Gets the object that you are processing. */
	public E getProcessingObject() {
		return processingObject;
	}

	public void setProcessingObject(E processingObject) {
		this.processingObject = processingObject;
	}

	/** Whether the progress operation is cancelled. */
	public boolean isCancelProgress() {
		return cancelProgress;
	}

	public void setCancelProgress(boolean cancelProgress) {
		this.cancelProgress = cancelProgress;
	}

	public int getCurrent() {
		return current;
	}

	public int getMax() {
		return max;
	}	
}
