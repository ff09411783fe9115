/*
 * Holds one lazily created SingletonHolder. The private constructor leaves getInstance, with
 * double-checked locking on the companion, as the only way to obtain it.
 */
package com.zenvoria.netutilstec.ad

class SingletonHolder private constructor() {
    companion object {
        @Volatile
        private var instance: SingletonHolder? = null

        fun getInstance(): SingletonHolder {
            instance?.let { return it }

            synchronized(this) {
                instance?.let { return it }

                val newInstance = SingletonHolder()
                instance = newInstance
                return newInstance
            }
        }
    }
}
