/*
 * Represents a scene as an ordered list of members plus an optional transition, with an operations
 * handler that offers only power. getChanges compares this scene with an earlier copy to produce
 * add, update and remove entries for members. copyScene builds a copy with deep-cloned members.
 * addMember and removeMember also register or unregister the scene on the member's item.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.Product.Feature;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.rest.PushChanges;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scene extends OperableItem {

	/**
	 * Identifier used by the no-argument constructor.
	 */
	private final static int NO_ID = -2;

	@Expose
	private List<SceneMember> members = Lists.newArrayList();

	@Expose
	private Transition transition;

	public Scene() {
		this(NO_ID);
	}

	public Scene(int aviIdentifier) {
		super(aviIdentifier);
		this.createOperationsHandler(Sets.<Feature>newHashSet());
	}

	@Override
	public String getPictureID() {
		return this.pictureID;
	}

	@Override
	public Tag getTypeTag() {
		return Tag.SCENE;
	}

	/**
	 * Ignores the passed features and always builds a handler offering POWER only, bound to the
	 * current operationsState.
	 */
	@Override
	protected void createOperationsHandler(Set<Feature> features) {
		Set<Feature> features2 = Sets.newHashSet();
		features2.add(Feature.POWER);
		this.operations = new OperationHandler(this, features2, this.operationsState);
	}

	public static void setUpOperations(Scene target) {
		if(target != null) {
			target.createOperationsHandler(Sets.<Feature>newHashSet());
		}
	}

	public List<SceneMember> getMembers() {
		return this.members;
	}

	public List<OperableItem> getMembersItem() {
		return this.getMembersItem(false);
	}

	/**
	 * Lists.transform returns a lazy view over the current member list, so with withOverride the
	 * override is applied to the item again each time an element is read.
	 */
	public List<OperableItem> getMembersItem(final boolean withOverride) {
		return Lists.transform(
				Scene.this.getMembers(),
				new Function<SceneMember, OperableItem>() {
					@Override
					public OperableItem apply(SceneMember sceneMember) {
						OperableItem item = sceneMember.getOperableItem();
						if(withOverride) {
							item.overrideOperations(sceneMember.getOperations());
						}
						return item;
					}
				}
		);
	}

	/**
	 * Members already present by SceneMember.equals are ignored, so an item is registered with
	 * this scene only once.
	 */
	public void addMember(SceneMember member) {
		if(! this.members.contains(member)) {
			this.members.add(member);
			member.getOperableItem().addScene(this);
		}
	}

	public void updateMember(SceneMember member) {
		int index = this.members.indexOf(member);

		if (index >=0) {
			this.members.get(index).setOperations(member.getOperations());
		}
	}

	/**
	 * Replaces the list wholesale without calling addScene or removeFromScene on any item.
	 */
	public void updateMembers(List<SceneMember> members) {
		this.members = members;
	}

	public void removeMember(SceneMember member) {
		if(this.members.contains(member)) {
			this.members.remove(member);
			member.getOperableItem().removeFromScene(this);
		}
	}

	public void addTransition(Transition transition) {
		this.transition = transition;
	}

	public Transition getTransition() { return this.transition; }

	/**
	 * updatedObject serves as the earlier state, and member differences are computed only when
	 * neither the parent nor the transition reported changes. For example, if this scene holds A
	 * and B and the earlier one B and C, A is added, C removed, and B updated only if its state
	 * was modified. The final put replaces "members" with the accumulated list.
	 */
	@Override
	public Map<String, Object> getChanges(ChangesObservable updatedObject) {
		Map<String, Object> updates = super.getChanges(updatedObject);
		List<Map<String, Object>> membersUpdates = Lists.newArrayList();

		if(updatedObject != null) {
			Scene updatedScene = (Scene) updatedObject;

			if(this.getTransition() != null){
				this.getTransition().getChanges(updatedScene.getTransition(), updates);
			}

			if (updates.isEmpty()) {
				for (SceneMember currentMember : this.members) {
					//first pass members to find new or to update
					if (updatedScene.getMembers().contains(currentMember)) {
						//member exists, check if state change
						if (currentMember.isModifiedState()) {
							updates.put("members",
									PushChanges.updateSceneMember(currentMember, "update", membersUpdates));
						}
					} else {
						//this member is new
						updates.put("members",
								PushChanges.updateSceneMember(currentMember, "add", membersUpdates));
					}
				}

				//second pass members to find ones to remove
				for (SceneMember updatedMember : updatedScene.getMembers()) {
					if (! this.members.contains(updatedMember)) {
						//this member is to remove
						updates.put("members",
								PushChanges.updateSceneMember(updatedMember, "remove", membersUpdates));
					}
				}

				if(membersUpdates.size() > 0) {
					updates.put("members", membersUpdates);
				}
			}
		}

		return updates;
	}

	@Override
	public boolean hasSchedule(Schedule schedule) {
		return super.hasSchedule(schedule);
	}

	public SceneMember getCurrentMember(OperableItem operableItem)
	{
		for (SceneMember member: this.members) {
			if (member.getOperableItem().getIdentifier().equals(operableItem.getIdentifier())) {
				return member;
			}
		}
		return null;
	}

	/**
	 * Unlike getCurrentMember, which matches by identifier, this matches by equals and also looks
	 * inside group members, returning the group's member when the item is one of its devices.
	 * Members are checked in list order and the first hit wins.
	 */
	public SceneMember getMember(OperableItem operableItem) {
		for(SceneMember sceneMember: this.members) {
			if(sceneMember.getOperableItem().equals(operableItem)) {
				return sceneMember;
			}
			if(Tag.GROUP.equals(sceneMember.getOperableItem().getTypeTag())) {
				for(Device device: ((Group) sceneMember.getOperableItem()).getDevices()) {
					if(operableItem.equals(device)) {
						return sceneMember;
					}
				}
			}
		}

		return null;
	}

	@Override
	protected String makeDefaultName() {
		return "Lumora Scene";
	}

	@Override
	public boolean isHardwareDescriptorable() {
		return false;
	}

	@Override
	public boolean isSceneable() {
		return true;
	}

	@Override
	public boolean isScheduleable() {
		return true;
	}

	@Override
	public boolean usesSchedulesV2() {
		return true;
	}

	public Scene copyScene() {

		// copyOperableItem gives the base copy; the members list is rebuilt below so the copy does
		// not share this scene's list.
		Scene copy = (Scene) copyOperableItem(this);

		// Copy scene members
		copy.members = Lists.newArrayList();
		// Members are deep-cloned, so editing the copy's members leaves this scene's members
		// untouched. The location, event bus and views an item reaches are the app's and stay shared.
		Cloner cloner = new Cloner();
		cloner.dontCloneInstanceOf(Location.class, EventManager.class, ItemStateObserver.class);
		for (SceneMember currentMember : this.members) {
			copy.members.add(cloner.deepClone(currentMember));
		}

		// Copy operation state
		copy.operations = new OperationHandler(copy, Sets.<Feature>newHashSet(Feature.POWER), this.operationsState);

		return copy;
	}
}
