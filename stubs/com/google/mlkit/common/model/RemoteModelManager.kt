/*
 * Stand-in for ML Kit's model manager: "downloaded" models are kept in memory.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class RemoteModelManager private constructor() {
    private val downloaded = LinkedHashSet<Any>()

    fun <T> getDownloadedModels(type: Class<T>): Task<Set<T>> =
        Tasks.forResult(downloaded.filterIsInstance(type).toSet())

    /**
     * Only records the model and succeeds at once; ML Kit downloads it first.
     */
    fun download(model: Any, conditions: DownloadConditions) =
        Tasks.forResult<Void?>(null).also { downloaded += model }

    fun deleteDownloadedModel(model: Any) = Tasks.forResult<Void?>(null).also { downloaded -= model }

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DownloadConditions {
    class Builder {
        fun build() = DownloadConditions()
    }
}
