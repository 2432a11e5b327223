/*
 * Base for age-group records that Jackson fills from the JSON keys id, name and position; they
 * sort by position and are equal by id. The static cleanupOrphans prunes a database session in
 * three ordered steps. It deletes category links whose category row is gone, then content links
 * whose content row is gone, then every age group that no remaining category link, content link or
 * user mapping names. The link tables are read only after the first two steps, so an age group
 * kept alive only by a dead link is removed in the same call.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.AgeGroupDao;
import ca.zalvorio.hattrick.data.gen.AgeGroupToCategory;
import ca.zalvorio.hattrick.data.gen.AgeGroupToCategoryDao;
import ca.zalvorio.hattrick.data.gen.AgeGroupToContent;
import ca.zalvorio.hattrick.data.gen.AgeGroupToContentDao;
import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.data.gen.CategoryDao;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroup;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroupDao;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AgeGroupAbstract implements Comparable<AgeGroupAbstract> {

	public static void cleanupOrphans(DaoSession session) {
		final AgeGroupToCategoryDao ageGroupToCategoryDao = session.getAgeGroupToCategoryDao();
		AgeGroupToContentDao ageGroupToContentDao = session.getAgeGroupToContentDao();
		UserToAgeGroupDao userToAgeGroupDao = session.getUserToAgeGroupDao();

		//Remove link to categories that don't exist anymore
		final CategoryDao categoryDao = session.getCategoryDao();
		// Every existing category id goes into one set, so all link rows pointing at missing
		// categories can be found with a single notIn query.
		List<Category> categories = categoryDao.loadAll();
		Set<Long> categoryIds = new HashSet<>();
		for(Category category: categories) {
			categoryIds.add(category.getId());
		}
		ageGroupToCategoryDao.deleteInTx(ageGroupToCategoryDao.queryBuilder()
				.where(AgeGroupToCategoryDao.Properties.CategoryId.notIn(categoryIds)).list());

		//Remove links to contents that don't exist anymore
		Util.deleteOrphans(ContentDao.Properties.Id.columnName, ContentDao.TABLENAME,
				AgeGroupToContentDao.Properties.ContentId.columnName, ageGroupToContentDao);

		//Remove age groups that aren't referenced anymore
		List<AgeGroupToContent> ageGroupToContents = ageGroupToContentDao.loadAll(); //all valid ageGroupToContent entries
		List<AgeGroupToCategory> ageGroupToCategories = ageGroupToCategoryDao.loadAll();
		List<UserToAgeGroup> userToAgeGroups = userToAgeGroupDao.loadAll();
		final AgeGroupDao ageGroupDao = session.getAgeGroupDao();
		List<AgeGroup> ageGroups = ageGroupDao.loadAll();
		// An age group counts as used if any content link, category link or user mapping names it;
		// the three loops merge those ids into one set before any age group is tested.
		Set<Long> usedAgeGroupIds = new HashSet<>();
		for(AgeGroupToContent content: ageGroupToContents) {
			usedAgeGroupIds.add(content.getAgeGroupId());
		}
		for(AgeGroupToCategory category: ageGroupToCategories) {
			usedAgeGroupIds.add(category.getAgeGroupId());
		}
		for(UserToAgeGroup userAgeGroup: userToAgeGroups) {
			usedAgeGroupIds.add(userAgeGroup.getAgeGroupId());
		}
		List<AgeGroup> ageGroupsToDelete = new ArrayList<>();
		for(AgeGroup ageGroup: ageGroups) {
			// For example, with links naming ids 1 and 3 and age groups 1, 2 and 3, only group 2
			// is collected and then deleted in one transaction.
			if(!usedAgeGroupIds.contains(ageGroup.getId())) {
				ageGroupsToDelete.add(ageGroup);
			}
		}
		ageGroupDao.deleteInTx(ageGroupsToDelete);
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
	public int compareTo(AgeGroupAbstract ageGroup) {
		// Sorts in ascending position order: positions 3 and 1 give a positive result, so the
		// group at position 1 comes first. Two groups with the same position compare as 0 even
		// when their ids differ.
		return Integer.valueOf(getPosition()).compareTo(ageGroup.getPosition());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof AgeGroupAbstract) {
			AgeGroupAbstract oAg = (AgeGroupAbstract)o;
			// Equality rests only on getId, so a null id on this object throws
			// NullPointerException.
			return this.getId().equals(oAg.getId());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the same id as equals, so equal age groups always hash alike.
		return getId().hashCode();
	}
}
