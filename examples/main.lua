-- The one short example: requires the four plugins and makes one call of each.
local keenASR = require "plugin.keenASR"
local revenueCat = require "plugin.revenueCat"
local utilities = require "plugin.utilities"
local referrer = require "plugin.playInstallReferrerLibrary"

-- asks for the microphone, then installs the stand-in bundle and initialises the recognizer
keenASR.initWithASRBundleAtPath("standin-asr-bundle")
print("revenueCat configured:", revenueCat.isConfigured())
print("network:", utilities.getNetworkStatus().connectionType)
referrer.init(function(event)
	print("install referrer:", event.isError and event.errorMsg or event.referrerUrl)
	done = true
end)
