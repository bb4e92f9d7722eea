package com.bellavio.iogame.achievements;

import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.PropDB;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AchievementsManagerPropDB extends AchievementsManager {
	
	protected AchievementsManagerPropDB() {
		
	}
	
	protected abstract PropDB.Node getRootNode();
	
	public void load() {
		
		load(getRootNode());
		
		onLoaded();
	}
	
	protected void load(PropDB.Node node_achievements) {
		// Map keyed by achievement name; child nodes whose name matches no registered achievement
		// are skipped.
		Map<String, Achievement> achievementMap = MiscLINQ.toMap(achievements, x -> x.Name);
		
		for (PropDB.Node node_achievement : node_achievements) {
			
			Achievement achievement = achievementMap.get(node_achievement.getName());
			
			if (achievement != null)
				load(achievement, node_achievement);
		}
		
	}
	
	protected void load(Achievement achievement, PropDB.Node node_me) {
		// A missing key falls back to the achievement's current value, while a missing grind falls
		// back to 0.
		achievement.setUnlockedSilent(node_me.get("unlocked", achievement.isUnlocked()));
		achievement.setDateUnlocked(new Date(node_me.get("date", achievement.getDateUnlocked().getTime())));
		achievement.setGrind(node_me.get("grind", 0));
		
		// Reads back the comma-separated names written by save and passes each one to
		// unlockCondition.
		for (String condition : node_me.get("conditions", "").split(","))
			achievement.unlockCondition(condition);
	}

	@Override
	protected void save() {
		save(getRootNode());
	}
	protected void save(PropDB.Node node_achievements) {
		for (Achievement achievement : achievements) 
			save(achievement, node_achievements.add(achievement.Name));
	}
	protected void save(Achievement achievement, PropDB.Node node_me) {
		node_me.set("unlocked", achievement.isUnlocked());
		node_me.set("date", achievement.getDateUnlocked().getTime());
		int grind = achievement.getGrind();
		// Grind is written only when positive, which matches the default of 0 used on load.
		if (grind > 0)
			node_me.set("grind", grind);
		
		// Only fulfilled conditions are stored; with conditions A, B and C where A and C are
		// fulfilled, the value is "A,C".
		if (achievement.Conditions.length > 0) 
			node_me.set("conditions", Arrays.stream(achievement.Conditions).filter(AchievementCondition::isFulfilled).map(x -> x.Name).collect(Collectors.joining(",")));
		
	}
}
