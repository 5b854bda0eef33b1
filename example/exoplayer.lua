-- Runs every plugin.exoplayer job, printing each result.
-- Run: mvn -q test -Dtest=Main -Dmain.lua=example/exoplayer.lua
local exo = require "plugin.exoplayer"

-- The plugin logs by default: off, but for setRotation, which only logs that it is not supported.
exo.setDebugModeOn(false)
exo.setContentScale(0.5, 0.5)

local first = exo.newVideo(160, 120, 160, 90)
print("newVideo", first)
exo.setDebugModeOn(true)
exo.setRotation(first, 90)
exo.setDebugModeOn(false)

local second

local function afterFirstIsReady()
	print("getTotalTime", exo.getTotalTime(first))
	exo.seek(first, 2)
	print("seek 2, getCurrentTime", exo.getCurrentTime(first))
	exo.pause(first)
	exo.play(first)
	print("getSize", exo.getSize(first))
	exo.move(first, 200, 150)
	exo.animate(first, { x = 180, y = 140, width = 200, height = 120, duration = 300 })
	exo.setVisibility(first, false)
	exo.setVisibility(first, true)
	exo.setScaleMode(first, "zoom")
	exo.showController(first, true)
	exo.setControllerHideOnTouch(first, false)
	exo.setUseController(first, false)
	exo.showSubtitles(first, false)

	second = exo.newVideo(400, 300, 320, 180)
	print("newVideo", second)
	exo.setListener(second, function(event)
		print("second", event.name, event.phase)
		if event.phase == "ready" then
			print("second getTotalTime", exo.getTotalTime(second))
			print("getTotalTime of an unknown id", exo.getTotalTime(12345))
			exo.removeSelf(second)
			print("removeSelf", second)
		end
	end)
	exo.load(second, "example/media/clip.m3u8", "hls", false)

	exo.seek(first, 60)
	print("seek 60, getCurrentTime", exo.getCurrentTime(first))
end

exo.setListener(first, function(event)
	print("first", event.name, event.phase)
	if event.phase == "ready" and not second then
		afterFirstIsReady()
	elseif event.phase == "ended" then
		exo.removeSelf(first)
		print("removeSelf", first)
	end
end)

print("load", exo.load(first, "example/media/clip.mp4", "mp4", true))
print("getTotalTime before the media is read", exo.getTotalTime(first))
