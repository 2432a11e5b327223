/*
 * Base for player-development records filled from the JSON keys id, name and position; they sort
 * by position and are equal by id. The static cleanupOrphans prunes a session in order. It deletes
 * category links whose category row is gone, then content links whose content row is gone, then
 * every record that no remaining category or content link names. No user mapping is checked, so a
 * record linked to neither table is deleted.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.data.gen.CategoryDao;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopmentDao;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopmentToCategory;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopmentToCategoryDao;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopmentToContent;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopmentToContentDao;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PlayerDevelopmentAbstract implements Comparable<PlayerDevelopmentAbstract> {

	public static void cleanupOrphans(DaoSession session) {
		PlayerDevelopmentToCategoryDao playerDevelopmentToCategoryDao = session.getPlayerDevelopmentToCategoryDao();
		PlayerDevelopmentToContentDao playerDevelopmentToContentDao = session.getPlayerDevelopmentToContentDao();

		//Remove link to categories that don't exist anymore
		final CategoryDao categoryDao = session.getCategoryDao();
		List<Category> categories = categoryDao.loadAll();
		// Every existing category id goes into one set, so one notIn query finds all the links
		// that point at deleted categories.
		Set<Long> categoryIds = new HashSet<>();
		for(Category category: categories) {
			categoryIds.add(category.getId());
		}
		playerDevelopmentToCategoryDao.deleteInTx(playerDevelopmentToCategoryDao.queryBuilder()
				.where(PlayerDevelopmentToCategoryDao.Properties.CategoryId.notIn(categoryIds)).list());

		//Remove links to contents that don't exist anymore
		Util.deleteOrphans(ContentDao.Properties.Id.columnName, ContentDao.TABLENAME,
				PlayerDevelopmentToContentDao.Properties.ContentId.columnName,
				playerDevelopmentToContentDao);

		//Remove player developments that aren't referenced anymore
		List<PlayerDevelopmentToContent> playerDevelopmentToContents = playerDevelopmentToContentDao.loadAll(); //all valid playerDevelopmentToContent entries
		List<PlayerDevelopmentToCategory> playerDevelopmentToCategories = playerDevelopmentToCategoryDao.loadAll();
		final PlayerDevelopmentDao playerDevelopmentDao = session.getPlayerDevelopmentDao();
		List<PlayerDevelopment> playerDevelopments = playerDevelopmentDao.loadAll();
		// A record counts as used if any content link or category link names it; both loops merge
		// ids into one set before any record is tested.
		Set<Long> usedPlayerDevelopmentIds = new HashSet<>();
		for(PlayerDevelopmentToContent content: playerDevelopmentToContents) {
			usedPlayerDevelopmentIds.add(content.getPlayerDevelopmentId());
		}
		for(PlayerDevelopmentToCategory playerDevelopmentToCategory : playerDevelopmentToCategories) {
			usedPlayerDevelopmentIds.add(playerDevelopmentToCategory.getPlayerDevelopmentId());
		}
		List<PlayerDevelopment> playerDevelopmentsToDelete = new ArrayList<>();
		for(PlayerDevelopment playerDevelopment : playerDevelopments) {
			// For example, with links naming ids 2 and 5 and records 2, 4 and 5, only record 4 is
			// collected and deleted in one transaction.
			if(!usedPlayerDevelopmentIds.contains(playerDevelopment.getId())) {
				playerDevelopmentsToDelete.add(playerDevelopment);
			}
		}
		playerDevelopmentDao.deleteInTx(playerDevelopmentsToDelete);
	}

	@JsonProperty("id")
	public abstract void setId(Long id);
	@JsonProperty("name")
	public abstract void setName(String name);
	@JsonProperty("position")
	public abstract void setPosition(int position);

	public abstract Long getId();
	public abstract String getName();
	public abstract int getPosition();

	@Override
	public int compareTo(PlayerDevelopmentAbstract playerDevelopment) {
		// Sorts in ascending position order, so position 0 comes before 2. Equal positions compare
		// as 0 even when the ids differ.
		return Integer.valueOf(getPosition()).compareTo(playerDevelopment.getPosition());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof PlayerDevelopmentAbstract) {
			PlayerDevelopmentAbstract oPd = (PlayerDevelopmentAbstract)o;
			// Equality rests only on getId, so a null id on this object throws
			// NullPointerException.
			return this.getId().equals(oPd.getId());
		}
		else{
			return false;
		}
	}
}
