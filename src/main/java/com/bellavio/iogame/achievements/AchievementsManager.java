/*
 * Keeps the registry of achievements that a subclass defines, indexed both by list position and by
 * name, and reacts when they change. Each addAchievement overload builds an achievement numbered
 * by its insertion position and hands it the shared onChanged callback. Any later change runs the
 * subclass's save and, when the achievement is unlocked, fires OnAchievementUnlocked. After
 * loading, a subclass calls onLoaded to attach two scaled icons to each achievement, fetched by
 * its number.
 */
package com.bellavio.iogame.achievements;

import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;
import com.bellavio.helpers.ui.awt.ScalingIcon;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class AchievementsManager {
	
	public static final int STANDARD_ICON_SIZE = 64;
	
	protected final List<Achievement> achievements = new ArrayList<>();
	protected final Map<String, Achievement> achievementsByName = new HashMap<>();
	
	private final ArgEventSource<Achievement> onAchievementUnlocked = new ArgEventSource<>();
	public final ArgEvent<Achievement> OnAchievementUnlocked = onAchievementUnlocked.Event;
	
	protected AchievementsManager() {
		
	}
	
	/**
	 * Created once, so every achievement registered here receives the same callback, which routes
	 * its changes to onChanged below.
	 */
	private final Consumer<Achievement> onChanged = this::onChanged;
	
	protected Achievement addAchievement(String name) {
		return addAchievement(name, false);
	}
	protected Achievement addAchievement(String name, boolean secret) {
		// The current list size becomes the achievement's number, so numbers run from 0 in
		// registration order; the third one added gets 2.
		Achievement achievement = new Achievement(name, achievements.size(), onChanged);
		achievement.setSecret(secret);
		achievements.add(achievement);
		// On a duplicate name the exception comes after the list was appended and the map entry
		// replaced, so the new achievement stays in both.
		if (achievementsByName.put(name, achievement) != null) 
			throw new IllegalArgumentException("Name already taken: '"+name+"'");
		return achievement;
	}
	protected Achievement addAchievement(String name, int grind) {
		Achievement achievement = new Achievement(name, achievements.size(), grind, onChanged);
		achievements.add(achievement);
		if (achievementsByName.put(name, achievement) != null) 
			throw new IllegalArgumentException("Name already taken: '"+name+"'");
		return achievement;
	}
	protected Achievement addAchievement(String name, String... conditions) {
		Achievement achievement = new Achievement(name, achievements.size(), conditions, onChanged);
		achievements.add(achievement);
		if (achievementsByName.put(name, achievement) != null) 
			throw new IllegalArgumentException("Name already taken: '"+name+"'");
		return achievement;
	}
	
	public Achievement getAchievementByName(String name) {
		return achievementsByName.get(name);
	}
	
	/**
	 * Saves on every change, unlocked or not; the event fires only for an unlocked achievement and
	 * only when a listener is attached.
	 */
	private void onChanged(Achievement achievement) {
		save();
		if (achievement.isUnlocked()) {
			if (onAchievementUnlocked.isUsed())
				onAchievementUnlocked.fire(achievement);
		}
	}
	
	/**
	 * Returns the backing list itself, so a caller that sorts it, as AchievementsView.fill does
	 * with its argument, reorders the manager's list too.
	 */
	public List<Achievement> getAll() {
		return achievements;
	}

	protected abstract BufferedImage[] getIcons(int nr);

	protected abstract void save();
	
	protected void onLoaded() {
		for (Achievement achievement : achievements) {
			BufferedImage[] images = getIcons(achievement.getNr());
			// Both index 0 and index 1 are needed; a null array or fewer than two images stops
			// loading, naming the achievement number and the count found.
			if (images == null || images.length < 2)
				throw new RuntimeException("Less than 2 icons for "+achievement.getNr()+" ("+(images == null ? "null" : images.length)+")");
			
			achievement.setIcons(
				new ScalingIcon(images[0], STANDARD_ICON_SIZE, STANDARD_ICON_SIZE),
				new ScalingIcon(images[1], STANDARD_ICON_SIZE, STANDARD_ICON_SIZE));
		}
		
	}
	
}
