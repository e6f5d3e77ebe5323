/*
 * Status message for a background task. The constructor sets the task id, status and error text,
 * and replaces errorMsg's empty default even when msg is null.
 */
package com.belnenor.pangousa.models;

public class ProgressUpdate {

	public enum TaskStatus {TASK_STARTED, TASK_ERROR, TASK_FINISHED, TASK_RETRY}
	public enum TaskID {TASK_GET_BLUEID, TASK_GET_BEST_PARKING_GARAGES, TASK_SYNCHRONIZE_BLUEID_SDK, TASK_REGISTER_GCM}
	
	public TaskStatus status;
	public TaskID id;
	public String errorMsg = "";

	public ProgressUpdate(TaskStatus ts, TaskID tid, String msg){
		status = ts;
		errorMsg = msg;
		id = tid;
	}

}
