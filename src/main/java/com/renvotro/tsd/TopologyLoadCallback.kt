/*
 * Applies a freshly loaded topology to the activity's shared navigation state and redraws the
 * screen. The reply is stored on the activity, and then one of two modes runs. Group mode
 * (useRooms off and at least one group) rebuilds groupPath from the new tree. Room or section mode
 * checks the selected room or section, line and rack against the new data. With preserveNav false,
 * both modes return to the top level. Every branch changes the activity's selection fields before
 * one final render() call, and load failures show a retryable error in stateView.
 */
package com.renvotro.tsd

import android.view.View
import com.renvotro.tsd.net.TopologyDto
import com.renvotro.tsd.net.TopologyGroupDto
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

    internal class TopologyLoadCallback(
        private val activity: TopologyActivity,
        private val preserveNav: Boolean
    ) : Callback<TopologyDto> {
        override fun onResponse(
            c: Call<TopologyDto>,
            r: Response<TopologyDto>
        ) {
            // The state view is hidden only while the activity is not finishing, but the rest of
            // the method runs either way.
            if (!activity.isFinishing) {
                activity.stateView?.hide()
            }

            // A non-2xx reply stops here and shows the HTTP code as the error text. Its retry
            // calls reload(true), so navigation is kept.
            if (!r.isSuccessful) {
                activity.stateView?.showError(r.code().toString()) { activity.reload(true) }
                return
            }

            // A 2xx reply with no body returns quietly, leaving the previous topology, level and
            // selections in place.
            val dto = r.body() ?: return
            activity.topology = dto

            // Режим групп: при preserveNav восстанавливаем путь по свежему дереву, иначе показываем корень.
            if (!dto.useRooms && dto.groups.isNotEmpty()) {
                if (preserveNav) {
                    // The old level is read before it is overwritten below, because the decision
                    // to stay on CELLS depends on it.
                    val wasCells = activity.level == TopologyActivity.Level.CELLS
                    val fresh = ArrayList<TopologyGroupDto>()
                    var groups: List<TopologyGroupDto> = dto.groups
                    var deepest: TopologyGroupDto? = null
                    // Walks the old path one level at a time, matching each guid only among the
                    // children of the previous fresh match, and stops at the first miss. For
                    // example, an old path A>B>C where B was removed becomes just A.
                    for (saved in activity.groupPath) {
                        val g = groups.firstOrNull { it.guid == saved.guid } ?: break
                        fresh.add(g)
                        deepest = g
                        groups = g.groups
                    }
                    // The path is replaced wholesale, so afterwards it holds only objects from the
                    // new tree.
                    activity.groupPath.clear()
                    activity.groupPath.addAll(fresh)
                    // Items and the tier selection are cleared first, and only the CELLS branch
                    // below fills them again.
                    activity.items = emptyList()
                    activity.selectedTierGroup = null
                    activity.level = when {
                        // An empty path lands on GROUPS, whether nothing was saved or the top
                        // group no longer exists.
                        activity.groupPath.isEmpty() -> TopologyActivity.Level.GROUPS
                        // Staying on CELLS needs the user to have been on CELLS and the deepest
                        // surviving group to be at level 3. If the tier was deleted, deepest is
                        // its parent and this branch is skipped.
                        wasCells
                                && fresh.size == activity.groupPath.size
                                && deepest?.level == 3 -> {
                            // Выбранный по CELLS Тир — стоим на нём и показываем ячейки.
                            activity.selectedTierGroup = deepest
                            // Only cells with a non-empty position are listed.
                            activity.items = deepest.cells.filter { it.position.isNotEmpty() }
                            TopologyActivity.Level.CELLS
                        }
                        // A user on CELLS whose tier no longer qualifies drops back to SHELVES,
                        // and any other level is kept as it was.
                        activity.level == TopologyActivity.Level.CELLS -> TopologyActivity.Level.SHELVES
                        else -> activity.level
                    }
                } else {
                    // Without preserveNav, every selection is reset, including the room and
                    // section ones, so the root group list shows.
                    activity.groupPath.clear()
                    activity.items = emptyList()
                    activity.selectedTierGroup = null
                    activity.level = TopologyActivity.Level.GROUPS
                    activity.selectedRoom = null
                    activity.selectedSectionName = null
                    activity.selectedLine = null
                    activity.selectedRack = null
                }
                // Group mode renders and returns here, so the button visibility and progressView
                // changes further down are not applied in this mode.
                activity.render()
                return
            }

            // Room or section mode looks up each saved selection again in the new data. When one
            // is missing, the deeper selections are cleared and the level moves up.
            if (preserveNav) {
                if (dto.useRooms) {
                    val savedRoom = activity.selectedRoom
                    if (savedRoom != null) {
                        // The room is matched by guid. If it is gone, line and rack are cleared
                        // and the level returns to GROUPS.
                        val freshRoom = dto.rooms.firstOrNull { it.guid == savedRoom.guid }
                        activity.selectedRoom = freshRoom
                        if (freshRoom == null) {
                            activity.selectedLine = null
                            activity.selectedRack = null
                            activity.level = TopologyActivity.Level.GROUPS
                        } else if (dto.useLines) {
                            val savedLine = activity.selectedLine
                            if (savedLine != null) {
                                // A line counts as existing when any cell in any rack of the room
                                // has that line value after trimming, so a cell line " L2 "
                                // matches a saved "L2".
                                val lineExists = freshRoom.racks
                                    .flatMap { rack -> rack.cells }
                                    .any { cell -> cell.line.trim() == savedLine }
                                if (lineExists) {
                                    val savedRack = activity.selectedRack
                                    if (savedRack != null) {
                                        // The rack is matched by name among the racks for that
                                        // line. A missing rack keeps the line but drops the level
                                        // to SHELVES.
                                        val freshRack =
                                            TopologyActivity.racksForLine(savedLine, freshRoom, dto).firstOrNull { it.name == savedRack.name }
                                        activity.selectedRack = freshRack
                                        if (freshRack == null) activity.level = TopologyActivity.Level.SHELVES
                                    }
                                } else {
                                    // A line with no cells left clears both line and rack and
                                    // shows the LINES level.
                                    activity.selectedLine = null
                                    activity.selectedRack = null
                                    activity.level = TopologyActivity.Level.LINES
                                }
                            }
                        } else {
                            // Without lines, the line selection is dropped and the rack is looked
                            // up by name among the racks that DialogUtils.buildRacks derives from
                            // the room.
                            activity.selectedLine = null
                            val savedRack = activity.selectedRack
                            val freshRack =
                                DialogUtils.buildRacks(freshRoom).firstOrNull { it.name == savedRack?.name }
                            activity.selectedRack = freshRack
                            // A missing rack changes the level only when the user was on CELLS. On
                            // SHELVES, for example, the level stays as it is.
                            if (freshRack == null
                                && activity.level == TopologyActivity.Level.CELLS
                            ) {
                                activity.level = TopologyActivity.Level.SHELVES
                            }
                            // Because this topology does not use lines, a saved LINES level is
                            // moved to SHELVES.
                            if (activity.level == TopologyActivity.Level.LINES) {
                                activity.level = TopologyActivity.Level.SHELVES
                            }
                        }
                    } else {
                        // With no room selected, the level returns to GROUPS even though
                        // navigation is being kept.
                        activity.level = TopologyActivity.Level.GROUPS
                    }
                } else {
                    // Section mode mirrors the room branch, but it matches the section by name and
                    // uses the lines and racks nested in that section.
                    val savedSectionName = activity.selectedSectionName
                    if (savedSectionName != null) {
                        val freshSection = dto.sections.firstOrNull { it.name == savedSectionName }
                        if (freshSection == null) {
                            activity.selectedSectionName = null
                            activity.selectedLine = null
                            activity.selectedRack = null
                            activity.level = TopologyActivity.Level.GROUPS
                        } else if (dto.useLines) {
                            val savedLine = activity.selectedLine
                            if (savedLine != null) {
                                // Unlike room mode, the line is looked up by name in the section's
                                // own lines list rather than inferred from cell values.
                                val freshLine = freshSection.lines.firstOrNull { it.name == savedLine }
                                if (freshLine == null) {
                                    activity.selectedLine = null
                                    activity.selectedRack = null
                                    activity.level = TopologyActivity.Level.LINES
                                } else {
                                    val savedRack = activity.selectedRack
                                    if (savedRack != null) {
                                        val freshRack = freshLine.racks.firstOrNull { it.name == savedRack.name }
                                        activity.selectedRack = freshRack
                                        if (freshRack == null) activity.level = TopologyActivity.Level.SHELVES
                                    }
                                }
                            }
                        } else {
                            activity.selectedLine = null
                            val savedRack = activity.selectedRack
                            // Racks are built from the section by DialogUtils.groupCellsByRack and
                            // matched by the saved rack's name.
                            val freshRack =
                                DialogUtils.groupCellsByRack(freshSection).firstOrNull { it.name == savedRack?.name }
                            activity.selectedRack = freshRack
                            if (freshRack == null
                                && activity.level == TopologyActivity.Level.CELLS
                            ) {
                                activity.level = TopologyActivity.Level.SHELVES
                            }
                            if (activity.level == TopologyActivity.Level.LINES) {
                                activity.level = TopologyActivity.Level.SHELVES
                            }
                        }
                    } else {
                        // With no saved section, the level also returns to GROUPS.
                        activity.level = TopologyActivity.Level.GROUPS
                    }
                }
            } else {
                // Without preserveNav, room and section mode reset to GROUPS with nothing
                // selected. groupPath and items are left untouched in this branch.
                activity.level = TopologyActivity.Level.GROUPS
                activity.selectedRoom = null
                activity.selectedSectionName = null
                activity.selectedLine = null
                activity.selectedRack = null
            }

            // Exactly one of the groups and rooms buttons is visible, chosen by useRooms.
            activity.binding.groupsButton.visibility = if (dto.useRooms) View.GONE else View.VISIBLE
            activity.binding.roomsButton.visibility = if (dto.useRooms) View.VISIBLE else View.GONE

            // The progress view is hidden only on this path, not in group mode and not on errors.
            activity.binding.progressView.visibility = View.GONE
            activity.render()
        }

        override fun onFailure(c: Call<TopologyDto>, t: Throwable) {
            // A transport failure shows the exception message, or "network error" when there is
            // none, with a retry that keeps navigation.
            activity.stateView?.showError(t.message ?: "network error") { activity.reload(true) }
        }
    }
