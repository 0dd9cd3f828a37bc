/*
 * Keeps a fixed catalogue of seven bell names paired by index with raw sound resource ids, and a
 * current selection that starts at the first entry. The selection can be changed by name or by
 * position, and both setters keep currentBellName and currentBellSoundId in step by reading the
 * same index from the two parallel lists.
 */
package com.prirelor.digitalschoolbell.domain

import com.prirelor.digitalschoolbell.R

class Bells {
    private val bellNames: MutableList<String> = ArrayList()
    private val bellSoundsIds: MutableList<Int> = ArrayList()

    var currentBellName: String
        private set
    var currentBellSoundId: Int
        private set

    private val names = arrayOf("School Bell 1", "School Bell 2", "School Bell 3", "School Bell 4", "School Bell 5", "School Bell 6", "School Bell 7")

    /**
     * The order here must match names, because entry i of names plays sound i; both arrays hold
     * seven entries.
     */
    private val soundIds = intArrayOf(
        R.raw.school_1_cut,
        R.raw.school_2_cut,
        R.raw.school_3_cut,

        R.raw.schoolbell1,
        R.raw.schoolbell2,
        R.raw.schoolbell3,
        R.raw.schoolbell4
    )

    init {
        for (name in names) {
            bellNames.add(name)
        }
        for (soundId in soundIds) {
            bellSoundsIds.add(soundId)
        }
        currentBellName = bellNames[0]
        currentBellSoundId = bellSoundsIds[0]
    }

    fun getCurrentBellPosition(): Int {
        // Maps the current name back to its index, so it returns -1 if setCurrentBell was given a
        // name not in the list.
        return bellNames.indexOf(currentBellName)
    }

    /**
     * An unknown name is still stored, but no index matches, so the sound id keeps its previous
     * value.
     */
    fun setCurrentBell(currentBellName: String) {
        this.currentBellName = currentBellName
        for (i in bellNames.indices) {
            if (bellNames[i] == currentBellName) {
                currentBellSoundId = bellSoundsIds[i]
            }
        }
    }

    /**
     * Position must lie in 0..6, or the list lookup throws IndexOutOfBoundsException.
     */
    fun setCurrentBell(position: Int) {
        currentBellName = bellNames[position]
        currentBellSoundId = bellSoundsIds[position]
    }

    fun getBellName(position: Int) : String {
        return bellNames[position]
    }

    fun getBellNames(): List<String> {
        return bellNames
    }

}
