-- Runs every plugin.keychain job, printing each result.
-- Run: mvn -q test -Dtest=Main -Dmain.lua=example/keychain.lua
local keychain = require "plugin.keychain"

keychain.setDebugModeOn(true)
keychain.setAccessibility("afterFirstUnlock")
keychain.setDebugModeOn(false)

print("set user", keychain.set("user", "ada"))
print("set token", keychain.set("token", "s3cr3t-t0k3n"))
print("get user", keychain.get("user"))
print("get token", keychain.get("token"))

print("set user nil", keychain.set("user", nil))
print("get user after its deletion", keychain.get("user"))
print("get of an absent key", keychain.get("never-set"))

print("set with a table as the value", keychain.set("bad", {}))
