#!/usr/bin/env bash
# Maven puts no AAR on a class path: unzips the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts each classes.jar's classes into target/classes (or test-classes),
# and has Debian's aapt build R (for the app and each AAR's package) and target/resources.ap_.
set -e
alvo=$1
res=()
pacotes=()
for escopo in main test; do
	classes=$alvo/classes
	[ $escopo = test ] && classes=$alvo/test-classes
	mkdir -p "$classes"
	for aar in "$alvo"/aar/$escopo/*.aar; do
		[ -e "$aar" ] || continue
		dir=${aar%.aar}
		rm -rf "$dir"
		unzip -qo "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
		if [ $escopo = main ] && [ -d "$dir/res" ]; then
			res+=(-S "$dir/res")
			pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
		fi
	done
done
mkdir -p "$alvo/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$alvo/generated-sources/r" -F "$alvo/resources.ap_" \
	--extra-packages "$(IFS=:; echo "${pacotes[*]}")"
